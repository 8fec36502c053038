/*
 * Postcard project document, serialized under the XML root element "postcard". The factories
 * return either a fresh empty instance or a new instance filled by the inherited copy routine, and
 * hashing and setting both defer to the base document.
 */
package de.brilaro.cewe.postcard.migration.v20141215;

import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "postcard")
public class ProjectDocumentPostcardV20141215 extends ProjectDocument
{

   public static ProjectDocumentPostcardV20141215 createEmpty()
   {
      return new ProjectDocumentPostcardV20141215();
   }


   public static ProjectDocumentPostcardV20141215 createCopy(ProjectDocumentPostcardV20141215 a)
   {
      return createCopyInternal(a, new ProjectDocumentPostcardV20141215());
   }


   @Override
   public void hash(HashCalculator c)
   {
      super.hash(c);
   }

   public void set(ProjectDocumentPostcardV20141215 a)
   {
      super.set(a);
   }

}
