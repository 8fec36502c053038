/*
 * Holds one disclaimer text. The serializer annotations map the class to an "entry" element and
 * store the text in an attribute, and the getter and setter read and write that value.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.disclaimer;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "entry")
public class DisclaimerEntry implements Serializable {
   @Attribute
   private String projectDisclaimer;

   public String getDisclaimer() {
      return projectDisclaimer;
   }

   public void setDisclaimer(String projectDisclaimer) {
      this.projectDisclaimer = projectDisclaimer;
   }
}
