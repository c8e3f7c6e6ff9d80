/*
 * Holds nine dish-category flags and turns the set ones into an SQL WHERE clause of type tests
 * joined by OR. The flags come from a nine-element array or nine booleans, and the no-argument
 * constructor sets them all false. The clause has the form RecieptsDbHelper's clause-based loads
 * take.
 */
package com.zalviro;

public class SearchParams {
	
	private boolean soups;
	private boolean salads;
	private boolean beef;
	private boolean pork;
	private boolean chicken;
	private boolean fish;
	private boolean meatfree;
	private boolean desert;
	private boolean other;
	
	/**
	 * The first set flag adds "WHERE type=N " and each later one adds "OR type=N ", so soups and
	 * fish give "WHERE type=0 OR type=8 ". Clauses follow the order of the checks below, not the
	 * array order.
	 */
	public String getSqlWhereParam() {
		
		String res="";
		
		// count only chooses between an empty result, which means no filter, and building a
		// clause.
		int count = (soups?1:0) + (beef?1:0) + (salads?1:0) + (pork?1:0) + (chicken?1:0) +(fish?1:0) + (meatfree?1:0) + (desert?1:0) +(other?1:0);
		
		if (count==0) {
			
			res = "";
			
		} else {
			
			if (soups) {
				
				// res starts as the literal "" and every append makes a new string, so this
				// reference test holds only before the first clause.
				if (res=="")
					res += "WHERE type=0 ";
				else
					res += "OR type=0 ";
				
				
			}
			if (salads) {
				
				if (res=="")
					res += "WHERE type=2 ";
				else
					res += "OR type=2 ";
				
			}
			if (beef) {
				
				if (res=="")
					res += "WHERE type=1 ";
				else
					res += "OR type=1 ";
				
				
			}
			if (pork) {
				
				if (res=="")
					res += "WHERE type=6 ";
				else
					res += "OR type=6 ";
				
			}
			if (chicken) {
				
				if (res=="")
					res += "WHERE type=7 ";
				else
					res += "OR type=7 ";
				
				
			}
			if (fish) {
				
				if (res=="")
					res += "WHERE type=8 ";
				else
					res += "OR type=8 ";
				
			}
			
			if (meatfree) {
				
				if (res=="")
					res += "WHERE type=3 ";
				else
					res += "OR type=3 ";
				
			}
			
			if (desert) {
				
				if (res=="")
					res += "WHERE type=5 ";
				else
					res += "OR type=5 ";
				
			}
			
			if (other) {
				
				if (res=="")
					res += "WHERE type=4 ";
				else
					res += "OR type=4 ";
				
			}
		}
		
		
		
		
		
		return res;
		
	}
	
	/**
	 * Reads indices 0 to 8 as soups, salads, beef, pork, chicken, fish, meatfree, desert, other.
	 * An array shorter than nine throws ArrayIndexOutOfBoundsException.
	 */
	public SearchParams(boolean[] searchParams) {
		
		setSoups(searchParams[0]);
		setSalads(searchParams[1]);
		setBeef(searchParams[2]);
		setPork(searchParams[3]);
		setChicken(searchParams[4]);
		setFish(searchParams[5]);
		setMeatfree(searchParams[6]);
		setDesert(searchParams[7]);
		setOther(searchParams[8]);
		
	}
	
	/**
	 * With all flags false, getSqlWhereParam returns an empty string.
	 */
	public SearchParams() {
		
		this(false,false,false,false,false,false,false,false,false);
	}
	
	public SearchParams(boolean soups, boolean salads, boolean beef, boolean pork, boolean chicken, boolean fish, boolean meatfree, boolean desert,boolean other){
		
		setSoups(soups);
		setSalads(salads);
		setBeef(beef);
		setPork(pork);
		setChicken(chicken);
		setFish(fish);
		setMeatfree(meatfree);
		setDesert(desert);
		setOther(other);
		
	}

	public void setSoups(boolean soups) {
		this.soups = soups;
	}

	public boolean isSoups() {
		return soups;
	}

	public void setBeef(boolean beef) {
		this.beef = beef;
	}

	public boolean isBeef() {
		return beef;
	}

	public void setSalads(boolean salads) {
		this.salads = salads;
	}

	public boolean isSalads() {
		return salads;
	}

	public void setMeatfree(boolean meatfree) {
		this.meatfree = meatfree;
	}

	public boolean isMeatfree() {
		return meatfree;
	}

	public void setOther(boolean other) {
		this.other = other;
	}

	public boolean isOther() {
		return other;
	}

	public void setPork(boolean pork) {
		this.pork = pork;
	}

	public boolean isPork() {
		return pork;
	}

	public void setChicken(boolean chicken) {
		this.chicken = chicken;
	}

	public boolean isChicken() {
		return chicken;
	}

	public void setFish(boolean fish) {
		this.fish = fish;
	}

	public boolean isFish() {
		return fish;
	}

	public void setDesert(boolean desert) {
		this.desert = desert;
	}

	public boolean isDesert() {
		return desert;
	}
	
	
	
}
