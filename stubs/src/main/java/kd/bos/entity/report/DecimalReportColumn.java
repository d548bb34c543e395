// Stand-in for the platform: a decimal report column.
package kd.bos.entity.report;

public class DecimalReportColumn extends AbstractReportColumn {

    public void setScale(int scale) {
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setNeedFormat(boolean needFormat) {
    }
}
