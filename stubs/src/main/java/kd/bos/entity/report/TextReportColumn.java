// Stand-in for the platform: a text report column.
package kd.bos.entity.report;

public class TextReportColumn extends AbstractReportColumn {
}
