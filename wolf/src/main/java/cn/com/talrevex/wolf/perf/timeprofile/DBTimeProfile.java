/*
 * Times nested sections per thread: enter opens a child under the current section, and release
 * closes the current one and steps back to its parent. When the outermost section closes after
 * more than THRESHOLD ms, the whole tree is logged, each section's duration indented by its depth.
 * Every enter needs a matching release on the same thread; otherwise the thread keeps its open
 * tree and later sections nest under it.
 */
package cn.com.talrevex.wolf.perf.timeprofile;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当前线程内分段计时，最外层结束且耗时超过阈值时打印各段耗时
 */
public final class DBTimeProfile {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBTimeProfile.class);

    /**
     * 超过该毫秒数才打印
     */
    public static final long THRESHOLD = 100;

    /**
     * Holds this thread's innermost open section, and is empty when nothing is being timed.
     */
    private static final ThreadLocal<Section> CURRENT = new ThreadLocal<Section>();

    private DBTimeProfile() {
    }

    public static void enter(String name) {
        Section parent = CURRENT.get();
        Section section = new Section(name, parent);
        if (parent != null) {
            parent.children.add(section);
        }
        CURRENT.set(section);
    }

    public static void release() {
        Section section = CURRENT.get();
        // A release without a matching enter does nothing.
        if (section == null) {
            return;
        }
        section.end = System.currentTimeMillis();
        if (section.parent != null) {
            CURRENT.set(section.parent);
            return;
        }
        // Removing the entry makes the next enter start a new root instead of nesting under a
        // finished tree.
        CURRENT.remove();
        // Example: a root that took 150 ms is logged, and one that took exactly 100 ms is not,
        // because the test is strictly greater.
        if (section.end - section.start > THRESHOLD) {
            StringBuilder sb = new StringBuilder("DBTimeProfile timeout ").append(THRESHOLD).append("ms:\n");
            section.print(sb, 0);
            LOGGER.info(sb.toString());
        }
    }

    private static class Section {
        private final String name;
        private final Section parent;
        private final List<Section> children = new ArrayList<Section>();
        /**
         * The start time is taken when enter creates the section.
         */
        private final long start = System.currentTimeMillis();
        private long end;

        Section(String name, Section parent) {
            this.name = name;
            this.parent = parent;
        }

        /**
         * Each level adds two spaces of indent, so a child of the root prints as "  name : 12ms".
         */
        void print(StringBuilder sb, int depth) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(name).append(" : ").append(end - start).append("ms\n");
            for (Section child : children) {
                child.print(sb, depth + 1);
            }
        }
    }
}
