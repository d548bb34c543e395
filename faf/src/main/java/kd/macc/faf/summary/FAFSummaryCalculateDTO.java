/*
 * Serializable carrier for the calculation step of a summary. It holds the join that adds period
 * year, quarter and number to the summary rows, and the list of calculation measures. Each measure
 * names its own column, the base measure column it reads, and whether it cumulates by year or by
 * quarter. The list is filled through addMeasure, and getMeasures returns the live list.
 */
package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.macc.faf.algox.FAFJoinLinkInfo;

/** The period join and the calculation measures of a summary. */
public class FAFSummaryCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FAFJoinLinkInfo link;
    /**
     * Order matters here, because the reduce function indexes its column arrays by position in
     * this list.
     */
    private final List<CalculateMeasure> measures = new ArrayList<>();

    public FAFSummaryCalculateDTO(FAFJoinLinkInfo link) {
        this.link = link;
    }

    public FAFJoinLinkInfo getLink() {
        return link;
    }

    public void addMeasure(String number, String baseMeasure, boolean year, boolean quarter) {
        measures.add(new CalculateMeasure(number, baseMeasure, year, quarter));
    }

    public List<CalculateMeasure> getMeasures() {
        return measures;
    }

    /** A measure cumulating its base measure over the year or quarter up to the period (else the period value). */
    public static class CalculateMeasure implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String number;
        private final String baseMeasure;
        private final boolean year;
        private final boolean quarter;

        /**
         * The constructor is package-private, so outside the package measures are created only
         * through addMeasure.
         */
        CalculateMeasure(String number, String baseMeasure, boolean year, boolean quarter) {
            this.number = number;
            this.baseMeasure = baseMeasure;
            this.year = year;
            this.quarter = quarter;
        }

        public String getNumber() {
            return number;
        }

        public String getBaseMeasure() {
            return baseMeasure;
        }

        public boolean isYear() {
            return year;
        }

        public boolean isQuarter() {
            return quarter;
        }
    }
}
