/*
 * Classifies a CWProject by the string returned from getProjectModelKind, using switch statements
 * over fixed kind strings. Each static method stands alone and returns false for any kind it does
 * not list. A null kind makes the switch throw NullPointerException.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import de.brilaro.cewe.project.CWProject;

public class UtilProject
{
    public static boolean isProductWithOnlyOnePage(CWProject project)
    {

        switch (project.getProjectModelKind())
        {
            case "cwwalldeco":
            case "cwposter":
            case "cwphotoscreen":
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts the same three kinds as isProductWithOnlyOnePage plus cwprintcreative, so every
     * single-page kind is also true here.
     */
    public static boolean isPageAProduct(CWProject project)
    {
        switch (project.getProjectModelKind())
        {
            case "cwwalldeco":
            case "cwposter":
            case "cwphotoscreen":
            case "cwprintcreative":
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for the two book kinds; it shares no kind with the other two checks.
     */
    public static boolean isBook(CWProject project)
    {
        switch (project.getProjectModelKind())
        {
            case "cwbook":
            case "cwpurebook":
                return true;
            default:
                return false;
        }
    }

}
