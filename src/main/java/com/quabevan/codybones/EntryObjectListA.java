/*
 * Sorts a section's entries in place, by label or by newest edit, without moving category headers
 * or section starters. It cuts the list at each such fixed row and sorts each run between them on
 * its own, through a subList view of this list. Any other sort method string leaves the order
 * unchanged.
 */
package com.quabevan.codybones;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A section's list of entry objects. Category headers and section starters keep their places;
 * sorting moves entries only within the runs between them.
 */
public class EntryObjectListA extends ArrayList<EntryObject> {

    public void doSort(String s_sortmethod, EntryManagerL emanager) {
        Comparator<EntryObject> comparator = makeComparator(s_sortmethod, emanager);
        if (comparator == null) return;
        int runstart = 0;
        // The loop runs one step past the end so that the last run, which has no fixed row after
        // it, is sorted too. For example, [H, b, a, S, d, c] sorts indices 1–2 and then 4–5,
        // giving [H, a, b, S, c, d].
        for (int i = 0; i <= size(); i++) {
            if (i == size() || isFixedRow(get(i))) {
                if (i - runstart > 1) Collections.sort(subList(runstart, i), comparator);
                // The next run starts just after the fixed row.
                runstart = i + 1;
            }
        }
    }

    static boolean isFixedRow(EntryObject eobj) {
        return (eobj instanceof EntryObject_CategoryHeader) || (eobj instanceof EntryObject_SectionStarter);
    }

    //null: keep the order the entries were added in
    static Comparator<EntryObject> makeComparator(String s_sortmethod, EntryManagerL emanager) {
        if (s_sortmethod.equals("label")) {
            // Compares with the locale of the app's resources. SECONDARY strength ignores case
            // differences but keeps accent differences.
            final Collator collator = Collator.getInstance(emanager.get_context().getResources().getConfiguration().locale);
            collator.setStrength(Collator.SECONDARY);
            return new Comparator<EntryObject>() {
                public int compare(EntryObject a, EntryObject b) { return collator.compare(a.get_displaylabel(), b.get_displaylabel()); }
            };
        }
        if (s_sortmethod.equals("edited")) {
            return new Comparator<EntryObject>() {
                // The arguments are swapped, so newer edits come first.
                public int compare(EntryObject a, EntryObject b) { return Long.compare(b.get_timestamp_edited(), a.get_timestamp_edited()); }
            };
        }
        return null;
    }
}
