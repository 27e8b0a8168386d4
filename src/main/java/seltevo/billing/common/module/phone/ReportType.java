package seltevo.billing.common.module.phone;

/**
 * Output format codes for reports, kept as plain int constants.
 */
public class ReportType
{
	/**
	 * Отчеты Jasper
	 */
	public final static int TYPE_JASPER = 1;
	/**
	 * Отчеты CSV
	 */
	public final static int TYPE_CSV = 2;
	/**
	 * Отчеты XML
	 */
	public final static int TYPE_XML = 3;
	/**
	 * Отчеты DBF
	 */
	public final static int TYPE_DBF = 4;
}
