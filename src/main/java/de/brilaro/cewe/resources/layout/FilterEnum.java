/*
 * Fixed set of filter keys, each pairing a string name with a numeric id; the ids follow
 * declaration order from 0 to 12.
 */
package de.brilaro.cewe.resources.layout;

public enum FilterEnum {

    Theme("theme", 0), Type("type", 1), Orientation("orientation", 2), PageType("pagetype", 3),

    Subcategory("subcategory", 4), Product("product", 5), IntendedAlignment("intendetAlignment", 6),

    ImageAreas("imageareas", 7), ArticleCategory("articleCategory", 8),

    Style("style", 9), Ratio("ratio", 10),

    HasClipartAreas("hasClipartAreas", 11), TextAreas("textareas",12);


    private String name = "";

    private int id = 0;

    FilterEnum(String name, int id){
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }
    /**
     * The setters change the single shared constant, so a new name or id is seen by every user of
     * the enum.
     */
    public void setName(String name) {
        this.name = name;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Counts the constants, 13 here.
     */
    public static int enumCount() {
        return FilterEnum.values().length;
    }

}
