-- Countries and languages (ISO 3166 alpha-2, ISO 639-1)
INSERT INTO languages_in_countries VALUES ('DE', 'de'), ('GB', 'en'), ('AT', 'de'), ('CH', 'de'), ('CH', 'fr'), ('CH', 'it'), ('FR', 'fr');
INSERT INTO translated_countries VALUES
  ('de', 'DE', 'Deutschland'), ('en', 'DE', 'Germany'), ('fr', 'DE', 'Allemagne'),
  ('de', 'GB', 'Großbritannien'), ('en', 'GB', 'United Kingdom'), ('fr', 'GB', 'Royaume-Uni'),
  ('de', 'AT', 'Österreich'), ('en', 'AT', 'Austria'), ('fr', 'AT', 'Autriche'),
  ('de', 'CH', 'Schweiz'), ('en', 'CH', 'Switzerland'), ('fr', 'CH', 'Suisse'), ('it', 'CH', 'Svizzera'),
  ('de', 'FR', 'Frankreich'), ('en', 'FR', 'France'), ('fr', 'FR', 'France');
-- a few postal codes (table of the ORMLite PostalCode)
INSERT INTO "postalcode" ("countrypostalcode", "city") VALUES
  ('DE|10115', 'Berlin'), ('DE|20095', 'Hamburg'), ('DE|26122', 'Oldenburg'), ('DE|80331', 'München'),
  ('GB|SW1A 1AA', 'London'), ('GB|M1 1AE', 'Manchester');
