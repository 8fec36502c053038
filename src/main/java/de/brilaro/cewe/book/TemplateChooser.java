/*
 * Ranks templates against a list of photos by a cost in which a lower degreeOfFitness means a
 * better fit. sortTemplatesByDegreeOfFitness runs a depth-first branch-and-bound search per
 * template: generatePermutations fills the template's image areas in order, expandTemplateChoice
 * makes one child per unused photo with its added cost, and children whose partial cost already
 * reaches the best complete result are skipped. All templates feed one result set trimmed to
 * GP_NUM_RESULTS entries. The counters are instance fields, so they are only meaningful when one
 * search runs at a time on a chooser.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.Dimension;

import de.brilaro.cewe.book.BookAssistent.PhotoEntry;
import de.brilaro.cewe.book.layout.ImageMeta;
import de.brilaro.cewe.resources.layout.Area;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Choose the best fitting template for a given list of images.
 * Based on aspect ratio and usage of additional meta information.
 */

public class TemplateChooser {
    /**
     * Number of results that should be computed.
     */
    private static final int GP_NUM_RESULTS = 1;


    /**
     * Sorts ascending by cost and then by the unique id, so first() is the cheapest choice and two
     * different choices with equal cost never compare equal and are both kept by a TreeSet.
     */
    private Comparator<TemplateChoice> myTemplateComparator = new Comparator<TemplateChoice>() {
        @Override
        public int compare(TemplateChoice lhs, TemplateChoice rhs) {
            float df = lhs.degreeOfFitness - rhs.degreeOfFitness;

            if (df < 0.0) {
                return -1;
            }

            if (df > 0.0) {
                return 1;
            }

            long dl = lhs.id - rhs.id;

            if (dl < 0) {
                return -1;
            }

            if (dl > 0) {
                return 1;
            }

            return 0;
        }

    };

    /**
     * Search statistics, reset at the start of each sortTemplatesByDegreeOfFitness call and only
     * logged.
     */
    private long permutationsChecked = 0;
    private long earlyCuts = 0;
    private long nodesVisited = 0;

    /**
     * Each unplaced photo goes into the next image area, whose index equals the number of photos
     * already placed, so the layout needs at least as many image areas as there are photos. A
     * child's cost is the parent's cost plus that area's fitness, and the children come back
     * cheapest first.
     */
    private SortedSet<TemplateChoice> expandTemplateChoice(TemplateChoice templateChoice,
                                                           List<PhotoEntry> photos)
            throws InterruptedException {
        SortedSet<TemplateChoice> out = new TreeSet<>(myTemplateComparator);

        List<PhotoEntry> curList = new ArrayList<>(photos);
        for (PhotoEntry e : templateChoice.photoPermutation) {
            // remove(Object) drops only the first equal entry, so a photo listed twice stays
            // available for its extra occurrences.
            curList.remove(e);
        }

        for (PhotoEntry e : curList) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            TemplateChoice tc = new TemplateChoice();
            tc.photoPermutation = new ArrayList<>(templateChoice.photoPermutation);
            tc.template = templateChoice.template;
            tc.degreeOfFitness = templateChoice.degreeOfFitness;
            tc.degreeOfFitness += computeDegreeOfFitness(tc.template.getLayout().getImageAreas().get(
                    tc.photoPermutation.size()), e);
            tc.photoPermutation.add(e);
            out.add(tc);
        }

        // drop expansions whose newly placed photo has the same aspect as a better one
        for (int i = 0; i < out.size(); i++) {
            // Since out is sorted cheapest first, the cheapest child per aspect survives; after a
            // removal cmpidx steps back so the element that slid into that position is still
            // checked. Example: children costing 2, 3 and 5 whose new photos have aspects 1.5, 1.5
            // and 0.75 leave the ones costing 2 and 5.
            TemplateChoice base = TreeSetGet(out, i);
            PhotoEntry baseEntry = base.photoPermutation.get(base.photoPermutation.size() - 1);
            for (int cmpidx = i + 1; cmpidx < out.size(); cmpidx++) {
                TemplateChoice cmpTemplate = TreeSetGet(out, cmpidx);
                PhotoEntry cmpEntry = cmpTemplate.photoPermutation.get(cmpTemplate.photoPermutation.size() - 1);
                // Only exactly equal aspect values count as duplicates.
                if (baseEntry.meta.getArea().aspect() == cmpEntry.meta.getArea().aspect()) {
                    out.remove(cmpTemplate);
                    cmpidx--;
                }
            }
        }

        return out;
    }

    /**
     * Walks an iterator to return the element at position index in sorted order; an index at or
     * beyond the size ends in NoSuchElementException.
     */
    private <X> X TreeSetGet(SortedSet<X> list, int index) {
        Iterator<X> iter = list.iterator();
        for (int i = 0; i < index; i++) {
            iter.next();
        }
        return iter.next();
    }

    /**
     * photos holds only the photos still to be placed, and current holds those already placed in
     * area order; each recursive call removes the photo its child just placed.
     */
    private void generatePermutations(SortedSet<TemplateChoice> results, TemplateChoice current,
                                      List<PhotoEntry> photos, ProgressCallback<Float> progress)
            throws InterruptedException {

        if (progress != null) {
            progress.notifyProgress(0f);
        }
        try {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            nodesVisited++;

            // An empty or null list means every photo is placed, so current is a complete
            // candidate.
            if (photos != null && photos.size() != 0) {
                SortedSet<TemplateChoice> possibleExpands = expandTemplateChoice(current, photos);
                if (possibleExpands.size() == 0) {
                    Log.w(getClass(), "No new choices!");
                }
                int i = -1;
                for (TemplateChoice tc : possibleExpands) {
                    i++;
                    if (results.size() >= GP_NUM_RESULTS) {
                        // A child is skipped once its partial cost is not below the worst kept
                        // result, which with GP_NUM_RESULTS of 1 is the best complete result found
                        // so far over all templates, including earlier ones.
                        if (results.last().degreeOfFitness <= tc.degreeOfFitness) {

                            // With one photo left the children are already complete, so skipping
                            // one cuts no subtree and is not counted.
                            if (photos.size() > 1) {
                                earlyCuts++;
                            }
                            continue; //early cut
                        }
                    }

                    List<PhotoEntry> curList = new ArrayList<>(photos);
                    for (PhotoEntry e : tc.photoPermutation) {
                        curList.remove(e);
                    }
                    ProgressCallback<Float> cb = null;
                    if (progress != null && photos != null && photos.size() > 0) {
                        // Child i gets the i-th equal slice of this call's progress range; with 4
                        // children, i = 2 reports into 0.5 to 0.75. Skipped children still use up
                        // their slice.
                        float startP = ((float) i * 1f / (float)possibleExpands.size());
                        float endP = ((float) (i + 1) / (float)possibleExpands.size());
                        cb = ComposedProgress.interval(progress, startP, endP);
                    }
                    generatePermutations(results, tc, curList, cb);
                }


            } else {
                //permutation is complete!
                permutationsChecked++;
                results.add(current);
                // Adding and then dropping the costliest entries keeps only the best
                // GP_NUM_RESULTS results.
                while (results.size() > GP_NUM_RESULTS) {
                    results.remove(results.last());
                }
            }
        } finally {
            // Reports completion even when the search below was interrupted or threw.
            if (progress != null) {
                progress.notifyProgress(1f);
            }
        }
    }

    /**
     * Seeds the search for one template with an empty permutation at cost 0 and returns the same
     * shared result set.
     */
    private SortedSet<TemplateChoice> generatePermutations(SortedSet<TemplateChoice> results, List<PhotoEntry>
            photos, Template template, ProgressCallback<Float> progress) throws InterruptedException {

        TemplateChoice tc = new TemplateChoice();
        tc.degreeOfFitness = 0.0f;
        tc.template = template;
        tc.photoPermutation = new ArrayList<>();
        generatePermutations(results, tc, photos, progress);
        return results;
    }

    private float computeDegreeOfFitness(Area area, PhotoEntry e) {
        float out = 0;
        // Integer width and height give the area aspect; e.g. an area of 300 by 200 gives 1.5, and
        // a photo aspect of 1.0 then gives an aspect error of 1.5 and a first term of exp(1.5),
        // about 4.48, times wImageAreaAspect.
        float aspect = ((float) area.getWidth().intValue()) / ((float) area.getHeight().intValue());

        out += (float) Math.exp(aspectError(aspect, e.meta.getArea().aspect()))
                * BookAssistent.autoGeneratorConfig.wImageAreaAspect;

        ImageMeta.Area interesting = e.meta.getAreaOfInterest();
        if (interesting != null) {
            out += aspectError(aspect, interesting.aspect()) * BookAssistent.autoGeneratorConfig.wInterestingAreaAspect;
        } else {
            // Without an area of interest the term scales the first one, so the total becomes the
            // first term times (1 + wInterestingAreaAspect).
            out += out * BookAssistent.autoGeneratorConfig.wInterestingAreaAspect;
        }

        return out;
    }

    private void computeDegreeOfFitness(SortedSet<TemplateChoice> results, List<PhotoEntry> entries,
                                        Template template, ProgressCallback<Float> progress)
            throws InterruptedException {
        // Adds this template's results into the set shared by all templates.
        generatePermutations(results, entries, template, progress);

    }

    public SortedSet<TemplateChoice> sortTemplatesByDegreeOfFitness(
            Iterable<Template> templates, List<PhotoEntry> entries, ProgressCallback<Float> progress,
            int numTemplates) throws InterruptedException {
        // One set collects every template's results, so it ends with the single best choice over
        // all templates.
        SortedSet<TemplateChoice> result = new TreeSet<>(myTemplateComparator);

        permutationsChecked = 0;
        earlyCuts = 0;
        nodesVisited = 0;
        {
            int i = -1;
            for (Template t : templates) {
                i++;

                ProgressCallback<Float> cb = null;
                if (progress != null) {
                    // numTemplates only scales the progress slices: template i reports into
                    // i/numTemplates to (i+1)/numTemplates, so the bar reaches 1 only when it
                    // matches the number of templates.
                    float startP = (float) (i) / numTemplates;
                    float endP = (float) (i + 1) / numTemplates;
                    cb = ComposedProgress.interval(progress, startP, endP);
                    cb.notifyProgress(0f);
                }

                computeDegreeOfFitness(result, entries, t, cb);

                if (cb != null) {
                    cb.notifyProgress(1f);
                }
            }
        }
        Log.d(getClass(), "Template eval: " + earlyCuts + " early cuts, " + permutationsChecked + " full evaluations "
                + " visited:" + nodesVisited);

        // Falls back to the first template with cost 0 and the entries in their given order; this
        // needs templates to yield at least one element.
        if (result.size() == 0) {
            TemplateChoice tc = new TemplateChoice();
            tc.degreeOfFitness = 0.0f;
            tc.template = templates.iterator().next();
            tc.photoPermutation = new ArrayList<>(entries);
            result.add(tc);
        }


        return result;
    }

    /**
     * Best-first search: seeds one empty choice per template, then keeps replacing the cheapest
     * partial choice by its children until the cheapest choice has placed every photo, leaving it
     * first in templates.
     */
    private void UniformCostSearch(SortedSet<TemplateChoice> templates, Iterable<Template> template, List<PhotoEntry>
            photos)
            throws InterruptedException {
        for (Template t : template) {
            TemplateChoice tc = new TemplateChoice();
            tc.photoPermutation = new ArrayList<>();
            tc.degreeOfFitness = 0.0f;
            tc.template = t;
            templates.add(tc);
        }

        if (templates.isEmpty()) {
            return;
        }

        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            TemplateChoice currentChoice = templates.first();
            if (currentChoice.photoPermutation.size() == photos.size()) {
                return;
            }
            templates.remove(currentChoice);
            templates.addAll(expandTemplateChoice(currentChoice, photos));

        } while (true);
    }

    /**
     * Selects a suitable template from a list for the given dimension of an image. Only templates with exactly one
     * image area are considered; the one whose area aspect fits the image best is returned.
     *
     * @param template the candidate templates
     * @param dim      the dimension of the image
     * @param progress optional progress callback
     * @return the best fitting template, or null if the list is empty
     */
    public static Template chooseTemplateForImageDimensions(List<Template> template, Dimension dim, ProgressCallback<Float> progress) throws InterruptedException {
        if (template.isEmpty()) {
            return null;
        }

        // Only templates whose layout has exactly one image area can take the single image.
        List<Template> singleImageTemplates = new ArrayList<Template>(template.size());

        for (Template current : template) {
            Layout l = current.getLayout();
            if (l.getImageAreas() != null && l.getImageAreas().size() == 1) {
                singleImageTemplates.add(current);
            }
        }

        if (singleImageTemplates.isEmpty()) {
            return null;
        }

        //init a search
        PhotoEntry init = new PhotoEntry(dim);
        TemplateChooser tc = new TemplateChooser();
        // The image dimension becomes the only photo, so each template's cost is just its single
        // area's fitness against that aspect.
        SortedSet<TemplateChoice> search = tc.sortTemplatesByDegreeOfFitness(singleImageTemplates, Arrays.asList(init), progress, singleImageTemplates.size());
        // At least one single image template exists here, so the fallback always has a first
        // template.
        return search.first().template;
    }

    /**
     * A search node: the photos placed so far in area order, their summed cost and the template
     * they are placed in.
     */
    public static class TemplateChoice {
        static long lastid = Long.MIN_VALUE;

        TemplateChoice() {
            synchronized (TemplateChoice.class) {
                // A class-wide counter under the class lock gives choices created on different
                // threads distinct ids for the comparator's tie-break.
                id = lastid++;
            }
        }

        public long id; //nothing with same fitness should be equal to another one
        public float degreeOfFitness;
        public Template template;
        public List<PhotoEntry> photoPermutation;
    }

    /**
     * Divides the larger value by the smaller, so for positive inputs the result is at least 1 and
     * equals 1 for equal aspects; 1.5 and 0.75 give 2 in either order.
     */
    private float aspectError(float measured, float target) {

        if (measured < target) {
            float temp = measured;
            measured = target;
            target = temp;
        }

        return measured / target;
    }

}
