-- The user's own database (asset "journal"): own recipes (ids from 20001), favourites, recent.
-- Saved menus get their table from DbMigrationHelper.
.read src/main/sql/mealtypes.sql
CREATE TABLE reciepts (id INTEGER PRIMARY KEY, title TEXT, protein NUMERIC, fat NUMERIC, carbohydrate NUMERIC,
 energy NUMERIC, ingridients TEXT, reciept TEXT, description TEXT, type INTEGER, subtype INTEGER);
CREATE TABLE favorites (rid INTEGER);
CREATE TABLE recent (id INTEGER PRIMARY KEY, rid INTEGER);
