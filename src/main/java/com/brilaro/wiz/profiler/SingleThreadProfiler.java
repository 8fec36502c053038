/*
 * Builds a call tree of timed steps: start pushes a child of the current stack top and stop
 * records its duration and pops back to the parent. Starting a tag already present under the same
 * parent reuses that node, so repeated calls accumulate durations instead of adding nodes.
 * Printing walks the tree, sorts siblings by their share of the parent's time and adds a synthetic
 * child holding the parent time not covered by its children. Start and stop must be paired in
 * order on one thread, since the stack top is a single shared field.
 */
package com.brilaro.wiz.profiler;

import com.brilaro.wiz.Profiler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * The SingleThreadProfiler implementation has a tree internal structure, whereas each tag represents a set of
 * leaves. Any profiled item which occurs more than once, is simply accumulated in this tree, also with its time.
 * After that we can print a profiling result. Un-profiled parts of a called profiler are not instrumented but may
 * be summarized into a fake child item.
 */
final class SingleThreadProfiler implements Profiler {

    static final class ProfiledStep {
        private final String tag;
        /**
         * A TreeMap keyed by tag, so a tag appears at most once per parent.
         */
        private final Map<String, ProfiledStep> children;
        private long startAt;
        @Nullable
        private final ProfiledStep parent;
        /**
         * One nanosecond entry per stop call; its size is the printed call count.
         */
        private List<Long> durations;

        ProfiledStep(String tag, @Nullable ProfiledStep parent) {
            this.parent = parent;
            children = new TreeMap<>();
            durations = new LinkedList<>();
            this.tag = tag;
        }

        Map<String, ProfiledStep> getChildren() {
            return children;
        }

        void start() {
            startAt = System.nanoTime();
        }

        void stop() {
            durations.add(System.nanoTime() - startAt);
        }

        @Nullable
        public ProfiledStep getParent() {
            return parent;
        }

        /**
         * Looks up an existing child first, so the same tag under the same parent accumulates; the
         * child's clock restarts either way.
         */
        ProfiledStep spawn(String tag) {

            ProfiledStep step = children.get(tag);
            if (step == null) {
                step = new ProfiledStep(tag, this);
                children.put(tag, step);
            }

            step.start();
            return step;
        }


        /**
         * Indents by lvl spaces, prints share, tag, total milliseconds and call count, then
         * recurses into children two spaces deeper.
         */
        void toString(StringBuilder sb, int lvl) {
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");


            for (int i = 0; i < lvl; i++) {
                sb.append(' ');
            }

            sb.append("├─");
            long totalTime = getTotalMS();

            sb.append(String.format("%6s", decimalFormat.format(100 * getPartOnParent())));
            sb.append("% ");
            sb.append(String.format("%-90s", tag));
            sb.append(":");
            sb.append(String.format("%6s", totalTime + ""));
            sb.append(" ms for ");
            sb.append(String.format("%6s", durations.size() + ""));
            sb.append(" calls \n");
            List<ProfiledStep> tmp = new ArrayList<>(children.values());
            // Leaf steps get no rest child, so they print without a synthetic entry.
            if (!children.isEmpty()) {
                tmp.add(createFakeRestChild());
            }


            Collections.sort(tmp, (o1, o2) -> Double.compare(o2.getPartOnParent(), o1.getPartOnParent()));
            for (ProfiledStep t : tmp) {
                t.toString(sb, lvl + 2);
            }
        }

        ProfiledStep createFakeRestChild() {
            long sub = 0;
            for (ProfiledStep v : children.values()) {
                sub += v.getTotalMS();
            }
            ProfiledStep fakeChild = new ProfiledStep("self/others/overhead", this);
            for (int i = 0; i < durations.size(); i++) {
                // Spreads the uncovered time evenly over the parent's call count, in nanoseconds:
                // 100 ms over 4 calls with 70 ms in children gives 7,500,000 ns per entry,
                // totalling 30 ms.
                fakeChild.durations.add((getTotalMS() - sub) * 1000 * 1000 / durations.size());
            }

            return fakeChild;

        }

        double getPartOnParent() {
            // The root has a null tag, so each top-level step reports 100%.
            if (parent.tag == null) {
                return 1f;
            }
            double parentLife = parent.getTotalMS();
            // A parent under one millisecond totals 0 after truncation; returning 0 avoids
            // dividing by it.
            if (parentLife == 0) {
                return 0;
            }
            return getTotalMS() / parentLife;
        }

        long getTotalMS() {
            long d = 0;
            for (long l : durations) {
                d += l;
            }
            // Integer division truncates to whole milliseconds, so short steps may total 0.
            return d / 1000 / 1000;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            toString(sb, 0);
            return sb.toString();
        }
    }

    private ProfiledStep root;

    private ProfiledStep stackTop;


    SingleThreadProfiler() {
        reset();
    }

    public void start(Class<?> clazz, String tag) {
        // Prefixing the class name keeps equal tags from different classes apart.
        stackTop = stackTop.spawn(clazz.getName() + "." + tag);
    }

    public void stop() {
        stackTop.stop();
        stackTop = stackTop.getParent();
    }

    public void reset() {
        // Discards all collected steps; the null-tagged root is never printed itself.
        root = new ProfiledStep(null, null);
        stackTop = root;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();


        // Prints each top-level step as its own tree, largest share first.
        List<ProfiledStep> tmp = new ArrayList<>(root.getChildren().values());
        Collections.sort(tmp, (o1, o2) -> Double.compare(o2.getPartOnParent(), o1.getPartOnParent()));
        for (ProfiledStep t : tmp) {
            sb.append(t.toString());
            sb.append("\n");
        }

        return sb.toString();
    }


}
