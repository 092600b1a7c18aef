// Stand-in for the Paper API in stubs/, not the real thing: an objective with a title and a score for each entry.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final String displayName;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private DisplaySlot displaySlot;

    Objective(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot displaySlot) {
        this.displaySlot = displaySlot;
    }

    public Score getScore(String entry) {
        return new Score(scores, entry);
    }

    /** Entries by score. */
    public Map<String, Integer> getScores() {
        return scores;
    }
}
