/*
 * Collects the views under a layout root that match either a class or a tag. Each find call builds
 * a fresh finder and hands it to LayoutTraverser, whose traverse passes visited views to process.
 * The call then returns the finder's own list, which holds the matches in the order they were
 * processed.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class Views {

    private Views() {
    }

    public static <T extends View> List<T> find(ViewGroup root, final Class<T> type) {
        final FinderByType<T> finder = new FinderByType<>(type);
        LayoutTraverser.build(finder).traverse(root);
        return finder.getViews();
    }

    public static List<View> find(ViewGroup root, Object tag) {
        final FinderByTag finder = new FinderByTag(tag);

        LayoutTraverser.build(finder).traverse(root);
        return finder.getViews();
    }

    private static final class FinderByType<T extends View> implements LayoutTraverser.Processor {

        private final Class<T> type;
        private final List<T> views;

        private FinderByType(Class<T> type) {
            this.type = type;
            this.views = new ArrayList<T>();
        }

        public List<T> getViews() {
            return views;
        }

        @Override
        public void process(View view) {
            // isInstance also accepts subclasses, and this check is what makes the unchecked cast
            // below hold.
            if (type.isInstance(view)) {
                views.add((T) view);
            }
        }
    }

    private static final class FinderByTag implements LayoutTraverser.Processor {

        private final Object searchTag;
        private final List<View> views = new ArrayList<View>();

        private FinderByTag(Object searchTag) {
            this.searchTag = searchTag;
        }

        private List<View> getViews() {
            return views;
        }

        @Override
        public void process(View view) {
            final Object viewTag = view.getTag();
            // A null searchTag matches nothing, since views without a tag are skipped and
            // equals(null) is false.
            if (viewTag != null && viewTag.equals(searchTag)) {
                views.add(view);
            }
        }
    }
}
