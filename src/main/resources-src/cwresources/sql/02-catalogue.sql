-- Catalogue: one article of each product kind. Prices, names and shipping groups live in the
-- order-server blobs (wiz cw/xtci_blobs_article/<id>); this file links them to categories.
-- ArticleCategory ids: Photobook 15, A4 14, Portrait 19, XlQuadratic 17, Quadratic 21, Calendar -905969664,
-- WallCalendar -891285248, AdventCalendar -891245312, ChocoNoName -1061158911, Poster 40,
-- Poster2to3 62, PosterPanorama 61, Photoscreen 53, Photoscreen3to4 59, WallDeco 65536,
-- WallDeco2to3 110, MaterialAcrylGlass 17891494, PrintCreative 44, Card 22, GreetingCard 105,
-- ClassicFoldCard 91, SingleCard 6160385, DuplexCard 14548994, Postcards 0, DirectPostcard 5,
-- Photoprint 10, PaperAndPrint 313393152, NormalPrint 313393831,
-- QualityStandard 573374465, InstantPrint 420478976, InstantPrint10x15 420481551,
-- sizes: 30x45 335405, 30x40 335400, 20x60 332860, 10x15 330255, A4 335381

-- 6001 photobook A4 portrait hardcover, glossy photo paper
INSERT INTO article_categories VALUES (6001, 15), (6001, 14), (6001, 19);
INSERT INTO article_papers VALUES (6001, 'BookPhotopaperGlossy');
INSERT INTO article_covers VALUES (6001, 'hard');
-- 6002 photobook XL square softcover, matt print paper
INSERT INTO article_categories VALUES (6002, 15), (6002, 17), (6002, 21);
INSERT INTO article_papers VALUES (6002, 'BookPrintMatt');
INSERT INTO article_covers VALUES (6002, 'soft');
-- 7001 wall calendar A4 portrait, photo paper glossy (the start screen's choices: size A4 335381, fpPrint 313396992)
INSERT INTO article_categories VALUES (7001, -905969664), (7001, -891285248), (7001, 14), (7001, 19), (7001, 335381), (7001, 313396992);
INSERT INTO article_papers VALUES (7001, 'CalendarPhotopaperGlossy');
-- 7101 advent calendar (chocolate, no brand)
INSERT INTO article_categories VALUES (7101, -905969664), (7101, -891245312), (7101, -1061158911);
-- 8001 poster 30x45 (size 335405 for the wall art size step, which takes the first; p30x45 67 for the poster editor)
INSERT INTO article_categories VALUES (8001, 40), (8001, 62), (8001, 335405), (8001, 67);
INSERT INTO article_papers VALUES (8001, 'PPremiumGlossy');
-- 8101 photoscreen 30x40
INSERT INTO article_categories VALUES (8101, 53), (8101, 59), (8101, 335400);
-- 8201 wall deco acrylic glass 30x45
INSERT INTO article_categories VALUES (8201, 65536), (8201, 110), (8201, 17891494), (8201, 335405);
-- 8301 panorama poster 20x60 (size 332860 first, as for 8001; p20x60 65 for the poster editor)
INSERT INTO article_categories VALUES (8301, 40), (8301, 61), (8301, 332860), (8301, 65);
INSERT INTO article_papers VALUES (8301, 'PPremiumMatt');
-- 8401 creative print 10x15
INSERT INTO article_categories VALUES (8401, 44), (8401, 330255);
INSERT INTO article_papers VALUES (8401, 'PrintCreativeNormal');
-- 8501 greeting card (classic fold, single card, printed on both sides)
INSERT INTO article_categories VALUES (8501, 105), (8501, 22), (8501, 91), (8501, 6160385), (8501, 14548994);
INSERT INTO article_papers VALUES (8501, 'CardNormal');
-- 8601 postcard A6 landscape, sent directly
INSERT INTO article_categories VALUES (8601, 0), (8601, 5);
-- 9001 photo print 10x15 (home delivery)
INSERT INTO article_categories VALUES (9001, 10), (9001, 330255), (9001, 313393152), (9001, 313393831), (9001, 573374465);
INSERT INTO article_papers VALUES (9001, 'PrintNormal');
-- 9102 instant print 10x15 (printed at the store)
INSERT INTO article_categories VALUES (9102, 420478976), (9102, 420481551), (9102, 330255);
INSERT INTO article_papers VALUES (9102, 'PrintNormal');
-- 9201 phone case (no category; ordered through the web)

-- addons: 6101 additional pages for the photobooks, 8616 international postage for postcards
INSERT INTO addon_categories VALUES (6101, 'additional2Pages'), (8616, 'portoPostcard');
INSERT INTO article_addon VALUES (6001, 6101), (6002, 6101), (8601, 8616);

-- construction manuals (wiz cw/production_definitions/<articleId>.xml)
INSERT INTO production_definitions VALUES
  (6001, 'PSC101', '/cw/production_definitions/6001.xml'),
  (6002, 'PSC102', '/cw/production_definitions/6002.xml'),
  (7001, '7152', '/cw/production_definitions/7001.xml'),
  (7101, '7740', '/cw/production_definitions/7101.xml'),
  (8001, '9008', '/cw/production_definitions/8001.xml'),
  (8101, '7230', '/cw/production_definitions/8101.xml'),
  (8201, '7231', '/cw/production_definitions/8201.xml'),
  (8301, '9009', '/cw/production_definitions/8301.xml'),
  (8401, '8117', '/cw/production_definitions/8401.xml'),
  (8501, 'EC1S10', '/cw/production_definitions/8501.xml'),
  (8601, 'PC54S10', '/cw/production_definitions/8601.xml'),
  (9001, '7153', '/cw/production_definitions/9001.xml'),
  (9102, '7154', '/cw/production_definitions/9102.xml'),
  (9201, '7232', '/cw/production_definitions/9201.xml');

-- order-server blobs shipped with the database (replaced by the start-up update)
INSERT INTO xtci_blobs_article VALUES
  (6001, '/cw/xtci_blobs_article/6001'),
  (6002, '/cw/xtci_blobs_article/6002'),
  (7001, '/cw/xtci_blobs_article/7001'),
  (7101, '/cw/xtci_blobs_article/7101'),
  (8001, '/cw/xtci_blobs_article/8001'),
  (8101, '/cw/xtci_blobs_article/8101'),
  (8201, '/cw/xtci_blobs_article/8201'),
  (8301, '/cw/xtci_blobs_article/8301'),
  (8401, '/cw/xtci_blobs_article/8401'),
  (8501, '/cw/xtci_blobs_article/8501'),
  (8601, '/cw/xtci_blobs_article/8601'),
  (9001, '/cw/xtci_blobs_article/9001'),
  (9102, '/cw/xtci_blobs_article/9102'),
  (9201, '/cw/xtci_blobs_article/9201');
INSERT INTO xtci_blobs_addon VALUES (6101, '/cw/xtci_blobs_addon/6101'), (8616, '/cw/xtci_blobs_addon/8616');
INSERT INTO xtci_blobs_transfer VALUES
  (1, '/cw/xtci_blobs_transfer/1'), (3, '/cw/xtci_blobs_transfer/3'), (4, '/cw/xtci_blobs_transfer/4'),
  (5, '/cw/xtci_blobs_transfer/5'), (6, '/cw/xtci_blobs_transfer/6'), (7, '/cw/xtci_blobs_transfer/7'),
  (10, '/cw/xtci_blobs_transfer/10'), (13, '/cw/xtci_blobs_transfer/13'), (23, '/cw/xtci_blobs_transfer/23');
INSERT INTO xtci_blobs_responses VALUES
  ('pricelist', '/cw/xtci_blobs_responses/pricelist', DATE '2026-01-01'),
  ('orderdetails', '/cw/xtci_blobs_responses/orderdetails', DATE '2026-01-01'),
  ('params', '/cw/xtci_blobs_responses/params', DATE '2026-01-01');
INSERT INTO properties VALUES ('XTCI_CLIENT_LOCALE', 'de_DE');

-- default keyaccount 1000 ("multicustomer": one generic keyaccount per country)
INSERT INTO keyaccount_data VALUES (1000, 'Photo Service', 'Photo products');
INSERT INTO keyaccount_groups VALUES
  ('multicustomer', 'de', 'DE', 1000, TRUE),
  ('multicustomer', 'en', 'GB', 1000, TRUE);

-- designs, styles, colours, backgrounds
INSERT INTO designs VALUES (8501, '501', '501', 501), (6001, '502', '502', 502);
INSERT INTO styles VALUES
  ('pb_classic', 15, '/cw/styles/pb_classic.xml'),
  ('cal_classic', -905969664, '/cw/styles/cal_classic.xml');
INSERT INTO colors VALUES (1, 1, '#FFFFFF'), (2, 2, '#000000'), (3, 3, '#C0392B'), (4, 4, '#2E86C1'), (5, 5, '#F1C40F');
-- the colour table of the editors' colour pickers and the backgrounds bar: 201 (white) to 212 (black) greys, then 12 hues in 7 shades
INSERT INTO colors VALUES
  (201, 201, '#FFFFFF'),
  (202, 202, '#E8E8E8'),
  (203, 203, '#D1D1D1'),
  (204, 204, '#B9B9B9'),
  (205, 205, '#A2A2A2'),
  (206, 206, '#8B8B8B'),
  (207, 207, '#747474'),
  (208, 208, '#5D5D5D'),
  (209, 209, '#464646'),
  (210, 210, '#2E2E2E'),
  (211, 211, '#171717'),
  (212, 212, '#000000'),
  (213, 213, '#570F0F'),
  (214, 214, '#821717'),
  (215, 215, '#AD1F1F'),
  (216, 216, '#D92626'),
  (217, 217, '#E05252'),
  (218, 218, '#E87D7D'),
  (219, 219, '#F0A8A8'),
  (220, 220, '#57330F'),
  (221, 221, '#824C17'),
  (222, 222, '#AD661F'),
  (223, 223, '#D98026'),
  (224, 224, '#E09952'),
  (225, 225, '#E8B27D'),
  (226, 226, '#F0CCA8'),
  (227, 227, '#57570F'),
  (228, 228, '#828217'),
  (229, 229, '#ADAD1F'),
  (230, 230, '#D9D926'),
  (231, 231, '#E0E052'),
  (232, 232, '#E8E87D'),
  (233, 233, '#F0F0A8'),
  (234, 234, '#33570F'),
  (235, 235, '#4D8217'),
  (236, 236, '#66AD1F'),
  (237, 237, '#80D926'),
  (238, 238, '#99E052'),
  (239, 239, '#B3E87D'),
  (240, 240, '#CCF0A8'),
  (241, 241, '#0F570F'),
  (242, 242, '#178217'),
  (243, 243, '#1FAD1F'),
  (244, 244, '#26D926'),
  (245, 245, '#52E052'),
  (246, 246, '#7DE87D'),
  (247, 247, '#A8F0A8'),
  (248, 248, '#0F5733'),
  (249, 249, '#17824D'),
  (250, 250, '#1FAD66'),
  (251, 251, '#26D980'),
  (252, 252, '#52E099'),
  (253, 253, '#7DE8B3'),
  (254, 254, '#A8F0CC'),
  (255, 255, '#0F5757'),
  (256, 256, '#178282'),
  (257, 257, '#1FADAD'),
  (258, 258, '#26D9D9'),
  (259, 259, '#52E0E0'),
  (260, 260, '#7DE8E8'),
  (261, 261, '#A8F0F0'),
  (262, 262, '#0F3357'),
  (263, 263, '#174C82'),
  (264, 264, '#1F66AD'),
  (265, 265, '#267FD9'),
  (266, 266, '#5299E0'),
  (267, 267, '#7DB2E8'),
  (268, 268, '#A8CCF0'),
  (269, 269, '#0F0F57'),
  (270, 270, '#171782'),
  (271, 271, '#1F1FAD'),
  (272, 272, '#2626D9'),
  (273, 273, '#5252E0'),
  (274, 274, '#7D7DE8'),
  (275, 275, '#A8A8F0'),
  (276, 276, '#330F57'),
  (277, 277, '#4C1782'),
  (278, 278, '#661FAD'),
  (279, 279, '#7F26D9'),
  (280, 280, '#9952E0'),
  (281, 281, '#B27DE8'),
  (282, 282, '#CCA8F0'),
  (283, 283, '#570F57'),
  (284, 284, '#821782'),
  (285, 285, '#AD1FAD'),
  (286, 286, '#D926D9'),
  (287, 287, '#E052E0'),
  (288, 288, '#E87DE8'),
  (289, 289, '#F0A8F0'),
  (290, 290, '#570F33'),
  (291, 291, '#82174D'),
  (292, 292, '#AD1F66'),
  (293, 293, '#D92680'),
  (294, 294, '#E05299'),
  (295, 295, '#E87DB3'),
  (296, 296, '#F0A8CC');
INSERT INTO production_backgrounds VALUES (101, 0), (102, 0);

-- layouts: templates in wiz cw/layouts/<id>; the build writes their metas to cw/layout_metas.lm
-- (filter field ids: FilterEnum; 3 pagetype, 7 imageareas, 8 articleCategory)
INSERT INTO layouts VALUES ('L1_full', 1), ('L2_split', 2), ('L1_text', 1);
INSERT INTO layouts_filter VALUES
  ('L1_full', 7, '1'), ('L1_full', 8, '15'), ('L1_full', 8, '-905969664'), ('L1_full', 3, 'content'),
  ('L2_split', 7, '2'), ('L2_split', 8, '15'), ('L2_split', 3, 'content'),
  ('L1_text', 7, '1'), ('L1_text', 8, '15'), ('L1_text', 8, '22'), ('L1_text', 8, '0'), ('L1_text', 3, 'cover');

-- Articles the start screen's code names, each under the id the code uses:
-- 8401 creative print: the preferred quality and its print height (10 cm), as PrintCreativeEditor
-- picks the creative print among the QualityPremium articles of PrintCreative with a print height
INSERT INTO article_categories VALUES (8401, 573374466), (8401, 1772879972);
-- 9101 classic folded greeting card (CardFormat.CLASSIC), left fold
INSERT INTO article_categories VALUES (9101, 105), (9101, 22), (9101, 91), (9101, 6160385), (9101, 14548994), (9101, 15728643);
INSERT INTO article_papers VALUES (9101, 'CardNormal');
INSERT INTO production_definitions VALUES (9101, 'EC1S10', '/cw/production_definitions/9101.xml');
INSERT INTO xtci_blobs_article VALUES (9101, '/cw/xtci_blobs_article/9101');
INSERT INTO designs VALUES (9101, '501', '501', 501);
-- 8838 classic and 7026 XL postcard, sent directly (PostcardFormat, CWProjectPostcard.FPC_52/FPC_53)
INSERT INTO article_categories VALUES (8838, 0), (8838, 5), (7026, 0), (7026, 5);
INSERT INTO article_addon VALUES (8838, 8616), (7026, 8616);
INSERT INTO production_definitions VALUES
  (8838, 'PC52S10', '/cw/production_definitions/8838.xml'),
  (7026, 'PC53S10', '/cw/production_definitions/7026.xml');
INSERT INTO xtci_blobs_article VALUES (8838, '/cw/xtci_blobs_article/8838'), (7026, '/cw/xtci_blobs_article/7026');
-- 8429 wall holder with screws (drilled; ArtworkDrawerWallDeco's drill holes) for the 8201 wall deco
INSERT INTO addon_categories VALUES (8429, 'wallHolderBored');
INSERT INTO article_addon VALUES (8201, 8429);
INSERT INTO xtci_blobs_addon VALUES (8429, '/cw/xtci_blobs_addon/8429');
