/*
 * Changeable tallies that a run fills as it goes, one call for each outcome. The completion
 * message reads them, and noBad is true only while no failure has been recorded.
 */
package org.ellaria.common.cli.objects;

/**
 * Counts of good, bad and other outcomes of a run.
 */
public class TrackingCounts {
    protected int good = 0;
    protected int bad = 0;
    protected int other = 0;

    public void addGood() {
        good++;
    }

    public void addBad() {
        bad++;
    }

    public void addOther() {
        other++;
    }

    public boolean noBad() {
        return bad == 0;
    }

    public int getGoodCount() {
        return good;
    }

    public int getBadCount() {
        return bad;
    }

    public int getOtherCount() {
        return other;
    }
}
