-- Categories (ids as SearchParams and R.array.categories number them); priced = premium content.
CREATE TABLE MealTypes (id INTEGER PRIMARY KEY, type TEXT, priced INTEGER);
INSERT INTO MealTypes VALUES
 (0, 'Супы', 1),
 (1, 'Блюда из говядины', 0),
 (2, 'Салаты', 0),
 (3, 'Блюда без мяса', 0),
 (4, 'Другое', 0),
 (5, 'Десерты', 0),
 (6, 'Блюда из свинины', 0),
 (7, 'Блюда из курицы', 0),
 (8, 'Блюда из рыбы', 0);
