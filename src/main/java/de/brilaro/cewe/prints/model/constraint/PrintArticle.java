/*
 * A Print postcondition that holds only when the articleId property is not empty. toString
 * supplies the message for a failed check.
 */
package de.brilaro.cewe.prints.model.constraint;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.property.Predicate;
import de.brilaro.property.PropertiesContext;

public class PrintArticle implements Predicate<Print, Object> {

    @Override
    public boolean apply(PropertiesContext context, Print self, Object args) {
        return !self.articleId().isEmpty();
    }

    public String toString(){
        return "an article id may not be null\n";
    }
}
