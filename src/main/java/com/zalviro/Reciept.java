/*
 * Holds one record of title, nutrition values, ingredients, reciept text, type, image addresses
 * and ids, and formats it for display. The no-argument constructor fills every string with an
 * empty string, so the formatting methods, which call equalsIgnoreCase on the nutrition fields,
 * get a value rather than null. The full constructor stores the values as given. getListView
 * builds an HTML snippet of the title plus nonzero nutrition values, getListViewWithCategories
 * adds a type line, and getDetailsView returns the detail fields as a positional array.
 */
package com.zalviro;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

public class Reciept{

		private int id;
		private int subId;
		private String title;
		private String type;
		private String proteins;
		private String fat;
		private String carbohydarate;
		private String energy;
		private String ingridients;
		private String reciept;
		
		private String imageUrl;
		private String imageVkUrl;
		private String description;
		


		protected int getId() {
			return id;
		}

		protected void setId(int id) {
			this.id = id;
		}

		protected String getTitle() {
			return title;
		}

		protected void setTitle(String title) {
			this.title = title;
		}

		protected String getProteins() {
			return proteins;
		}

		protected void setProteins(String proteins) {
			this.proteins = proteins;
		}

		protected String getFat() {
			return fat;
		}

		protected void setFat(String fat) {
			this.fat = fat;
		}

		protected String getCarbohydarate() {
			return carbohydarate;
		}

		protected void setCarbohydarate(String carbohydarate) {
			this.carbohydarate = carbohydarate;
		}

		protected String getEnergy() {
			return energy;
		}

		protected void setEnergy(String energy) {
			this.energy = energy;
		}

		protected String getIngridients() {
			return ingridients;
		}

		protected void setIngridients(String ingridients) {
			this.ingridients = ingridients;
		}

		protected String getReciept() {
			return reciept;
		}

		protected void setReciept(String reciepts) {
			this.reciept = reciepts;
		}
		
		protected String getImageUrl() {
			return imageUrl;
		}

		protected void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		
		protected String getImageVkUrl() {
			return imageVkUrl;
		}

		protected void setImageVkUrl(String imageVkUrl) {
			this.imageVkUrl = imageVkUrl;
		}
		

		protected String getDescription() {
			return description;
		}

		protected void setDescription(String description) {
			this.description = description;
		}
		

		protected int getSubId() {
			return subId;
		}

		protected void setSubId(int subId) {
			this.subId = subId;
		}

		protected String getType() {
			return type;
		}

		protected void setType(String type) {
			this.type = type;
		}
		
		public Reciept() {
	        this(0, 0,"", "", "", "", "", "", "", "", "", "", "");
	    }

		/**
		 * Parameters come in a different order from the assignments: description comes before
		 * type, and imageUrl and imageVkUrl are last. Arguments must follow the declared order,
		 * because all but two of them are Strings and a swap still compiles.
		 */
		public Reciept(int id, int subId, String title, String proteins, String fat, String carbohydarate, String energy, String ingridients, String reciept, String description, String type, String imageUrl, String imageVkUrl) {
			setTitle(title);
			setProteins(proteins);
			setFat(fat);
			setCarbohydarate(carbohydarate);
			setEnergy(energy);
			setIngridients(ingridients);
			setReciept(reciept);
			setDescription(description);
			
			setId(id);
			setSubId(subId);
			setType(type);
			setImageUrl(imageUrl);
			setImageVkUrl(imageVkUrl);
		}
		
		/**
		 * A nutrition part is left out when its value is empty or exactly "0". For example,
		 * proteins "12", fat "0", carbohydrate "" and energy "250" give the bold title, then the
		 * proteins label with 12 and the gram suffix followed by "; ", then 250 with the calorie
		 * suffix, all in small grey text.
		 */
		public Spanned getListView(Context context){
			String listView = "<b>" + getTitle() + "</b><br/>"+
			            "<small><font color=\"#555555\">"+
			            ((getProteins().equalsIgnoreCase("")||getProteins().equalsIgnoreCase("0"))?"":context.getString(R.string.proteins)+": "+getProteins()+context.getString(R.string.gr) +"; ")+
			            ((getFat().equalsIgnoreCase("")||getFat().equalsIgnoreCase("0"))?"":context.getString(R.string.fat)+": "+getFat()+context.getString(R.string.gr) +"; ")+
			            ((getCarbohydarate().equalsIgnoreCase("")||getCarbohydarate().equalsIgnoreCase("0"))?"":context.getString(R.string.carbo)+": "+getCarbohydarate()+context.getString(R.string.gr) +"; ")+
			            ((getEnergy().equalsIgnoreCase("")||getEnergy().equalsIgnoreCase("0"))?"":getEnergy()+context.getString(R.string.ccal))+
			            "</font></small>";
			return Html.fromHtml(listView);
		}
		
		/**
		 * Builds the same text as getListView, then adds the type on an extra small italic line
		 * below.
		 */
		public Spanned getListViewWithCategories(Context context){
			String listView = "<b>" + getTitle() + "</b><br/>"+
			            "<small><font color=\"#555555\">"+
			            ((getProteins().equalsIgnoreCase("")||getProteins().equalsIgnoreCase("0"))?"":context.getString(R.string.proteins)+": "+getProteins()+context.getString(R.string.gr) +"; ")+
			            ((getFat().equalsIgnoreCase("")||getFat().equalsIgnoreCase("0"))?"":context.getString(R.string.fat)+": "+getFat()+context.getString(R.string.gr) +"; ")+
			            ((getCarbohydarate().equalsIgnoreCase("")||getCarbohydarate().equalsIgnoreCase("0"))?"":context.getString(R.string.carbo)+": "+getCarbohydarate()+context.getString(R.string.gr) +"; ")+
			            ((getEnergy().equalsIgnoreCase("")||getEnergy().equalsIgnoreCase("0"))?"":getEnergy()+context.getString(R.string.ccal))+
			            "</font></small>"+
			            "<br/><small><i>" + getType() + "</i></small>";
			return Html.fromHtml(listView);
		}
		
		/**
		 * The positions are fixed: ingredients, reciept text, imageUrl, imageVkUrl. Readers must
		 * index the array in that order.
		 */
		public String[] getDetailsView(){
			String[] detailsView = {getIngridients(),  getReciept(), getImageUrl(), getImageVkUrl()};
			return detailsView;
		}
}
