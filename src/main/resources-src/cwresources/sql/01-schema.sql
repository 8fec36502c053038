-- Resource database (product catalogue). Columns follow the queries of the readers:
-- internal/ImplArticleProvider, ImplBackgroundProvider, ImplTranslationProvider,
-- provider/constructionmanualsprovider/ImplConstructionManuals, designsprovider/DesignsProviderImpl,
-- keyaccountgroupprovider, postalcodeprovider (ORMLite: lower-case quoted names).
-- Columns named xmlData hold a wiz path "/cw/..." of the XML blob (read as substring(1).split("/")).

-- articles: categories (ArticleCategory ids), paper (ArticlePaper constant name), cover (ArticleCover name)
CREATE TABLE article_categories (articleId INT NOT NULL, categoryId INT NOT NULL);
CREATE INDEX idx_article_categories_cat ON article_categories (categoryId);
CREATE INDEX idx_article_categories_art ON article_categories (articleId);
CREATE TABLE article_papers (id INT NOT NULL, type VARCHAR(64) NOT NULL);
CREATE TABLE article_covers (id INT NOT NULL, type VARCHAR(64) NOT NULL);
-- addons: addon category names (AddonCategory string id) and article links
CREATE TABLE addon_categories (id INT NOT NULL, name VARCHAR(64) NOT NULL);
CREATE TABLE article_addon (articleId INT NOT NULL, addonId INT NOT NULL);

-- construction manuals, one per article; typeId is the product type of a project file
CREATE TABLE production_definitions (articleId INT NOT NULL PRIMARY KEY, typeId VARCHAR(64), xmlData VARCHAR(255) NOT NULL);

-- backgrounds: wiz backgrounds/<id>; type is the ProductionBackgroundType id (0 = default editor background)
CREATE TABLE production_backgrounds (id INT NOT NULL PRIMARY KEY, type INT NOT NULL);
-- plain colour backgrounds, wiz backgrounds/<id>
CREATE TABLE colors (id INT NOT NULL PRIMARY KEY, orderColor INT NOT NULL, value VARCHAR(32) NOT NULL);

-- designs (wiz designs/<subdir>) per article
CREATE TABLE designs (article_id INT NOT NULL, design_id VARCHAR(64) NOT NULL, subdir VARCHAR(255) NOT NULL, design_element_id INT NOT NULL);
-- design styles per article category; xmlData points at the style XML
CREATE TABLE styles (id VARCHAR(64) NOT NULL PRIMARY KEY, articleCategory INT NOT NULL, xmlData VARCHAR(255) NOT NULL);

-- layouts and their filter values (field = FilterEnum id)
CREATE TABLE layouts (id VARCHAR(128) NOT NULL PRIMARY KEY, imageAreas INT NOT NULL);
CREATE TABLE layouts_filter (idLayout VARCHAR(128) NOT NULL, field INT NOT NULL, value VARCHAR(128) NOT NULL);
CREATE INDEX idx_layouts_filter ON layouts_filter (idLayout);

-- order-server data (rewritten by the start-up update): wiz cw/xtci_blobs_*/<id>
CREATE TABLE properties (key VARCHAR(255) NOT NULL, value VARCHAR(4096));
CREATE TABLE xtci_blobs_article (id INT NOT NULL PRIMARY KEY, xmlData VARCHAR(255) NOT NULL);
CREATE TABLE xtci_blobs_addon (id INT NOT NULL PRIMARY KEY, xmlData VARCHAR(255) NOT NULL);
CREATE TABLE xtci_blobs_transfer (id INT NOT NULL PRIMARY KEY, xmlData VARCHAR(255) NOT NULL);
CREATE TABLE xtci_blobs_responses (name VARCHAR(64) NOT NULL PRIMARY KEY, xmlData VARCHAR(255) NOT NULL, lastUpdated DATE);
CREATE TABLE keyaccount_data (keyaccount INT, name VARCHAR(255), description VARCHAR(255));
CREATE TABLE logo_blobs (keyaccount INT, logotype INT, name VARCHAR(255), lastupdated BIGINT);

-- keyaccount groups (customization keyaccountGroup, provider/keyaccountgroupprovider): one row per
-- locale of a group; generic = the keyaccount stands for all partners of the country (multicustomer)
CREATE TABLE keyaccount_groups (groupName VARCHAR(64) NOT NULL, language VARCHAR(8) NOT NULL, country VARCHAR(8) NOT NULL, keyaccountId INT NOT NULL, generic BOOLEAN NOT NULL);

-- countries and languages
CREATE TABLE translated_countries (language VARCHAR(8) NOT NULL, country VARCHAR(8) NOT NULL, value VARCHAR(255) NOT NULL);
CREATE TABLE languages_in_countries (country VARCHAR(8) NOT NULL, language VARCHAR(8) NOT NULL);

-- postal codes (ORMLite table of PostalCode): key "COUNTRY|CODE"
-- (a named sequence instead of AUTO_INCREMENT, whose generated sequence name is random)
CREATE SEQUENCE "postalcode_id_seq";
CREATE TABLE "postalcode" ("id" INT DEFAULT NEXT VALUE FOR "postalcode_id_seq" PRIMARY KEY, "countrypostalcode" VARCHAR(255), "city" VARCHAR(255));
CREATE INDEX "postalcode_countrypostalcode_idx" ON "postalcode" ("countrypostalcode");
