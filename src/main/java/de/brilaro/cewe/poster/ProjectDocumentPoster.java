/*
 * Poster project document, serialized under the XML root "poster", adding no state of its own to
 * `ProjectDocument`. The factories return a new instance or a copy filled through
 * `createCopyInternal`, and `hash` and `set` defer to the base class.
 */
package de.brilaro.cewe.poster;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name="poster")
public class ProjectDocumentPoster extends ProjectDocument
{
    public static ProjectDocumentPoster createEmpty()
    {
        return new ProjectDocumentPoster();
    }
    
    public static ProjectDocumentPoster createCopy(ProjectDocumentPoster ppm)
    {
        ProjectDocumentPoster dest = new ProjectDocumentPoster();
        return createCopyInternal(ppm, dest);
    }
    
    @Override
    public void hash(HashCalculator hc)
    {
        super.hash(hc);
    }
    
    public void set(ProjectDocumentPoster ppm)
    {
        super.set(ppm);
    }
}
