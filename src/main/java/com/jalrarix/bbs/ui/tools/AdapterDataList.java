package com.jalrarix.bbs.ui.tools;

/**
 * 还款明细列表的一行：第几期及当期还款额
 */
public class AdapterDataList {
	/**
	 * Period number, shown on the result screen as "第N期". The amounts are in yuan, and
	 * monthRepayAll is displayed only for combination loans.
	 */
	private int loantime;
	private double monthRepayBusiness;
	private double monthRepayFound;
	private double monthRepayAll;

	public int getLoantime() {
		return loantime;
	}

	public void setLoantime(int loantime) {
		this.loantime = loantime;
	}

	public double getMonthRepayBusiness() {
		return monthRepayBusiness;
	}

	public void setMonthRepayBusiness(double monthRepayBusiness) {
		this.monthRepayBusiness = monthRepayBusiness;
	}

	public double getMonthRepayFound() {
		return monthRepayFound;
	}

	public void setMonthRepayFound(double monthRepayFound) {
		this.monthRepayFound = monthRepayFound;
	}

	public double getMonthRepayAll() {
		return monthRepayAll;
	}

	public void setMonthRepayAll(double monthRepayAll) {
		this.monthRepayAll = monthRepayAll;
	}
}
