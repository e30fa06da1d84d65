/*
 * Holds the result of a loan calculation for a business loan, a "Found" loan, or both, and turns
 * the per-period repayment lists into rows for a list. Callers fill it through the setters, and
 * getAdapterDataList then reads loanType and the repayment lists. It is Serializable, and
 * INTENT_NAME is a string key kept alongside it.
 */
package com.jalrarix.bbs.ui.tools;

import com.jalrarix.bbs.ui.tools.LoanCalActivity.LoanType;
import com.jalrarix.bbs.util.MathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoanCalResultMethodTwo implements Serializable {
	public static final String INTENT_NAME = "LoanCalResultMethodTwo";
	/**
	 * Chooses which list getAdapterDataList reads. A null or any other value falls into the
	 * combined branch, which needs both lists to be non-null.
	 */
	private LoanType loanType;

	private double userLoanMoneyBusiness; // 贷款总额
	private int loantimesBusiness; // 贷款期限
	private double totalRepayBusiness; // 本息总额
	private double totalRateBusiness; // 利息总额
	private double userLoanMoneyFound;
	private int loantimesFound;
	private double totalRepayFound;
	private double totalRateFound;
	/**
	 * Indexed by period, so element i becomes the row numbered i + 1.
	 */
	private List<Double> monthRepayBusinesses; // 每月还款（商）
	private List<Double> monthRepayFounds; // 每月还款（公）

	public LoanType getLoanType() {
		return loanType;
	}

	public void setLoanType(LoanType loanType) {
		this.loanType = loanType;
	}
	public double getUserLoanMoneyBusiness() {
		return userLoanMoneyBusiness;
	}

	public void setUserLoanMoneyBusiness(double userLoanMoneyBusiness) {
		this.userLoanMoneyBusiness = userLoanMoneyBusiness;
	}

	public int getLoantimesBusiness() {
		return loantimesBusiness;
	}

	public void setLoantimesBusiness(int loantimesBusiness) {
		this.loantimesBusiness = loantimesBusiness;
	}

	public double getTotalRepayBusiness() {
		return totalRepayBusiness;
	}

	public void setTotalRepayBusiness(double totalRepayBusiness) {
		this.totalRepayBusiness = totalRepayBusiness;
	}

	public double getTotalRateBusiness() {
		return totalRateBusiness;
	}

	public void setTotalRateBusiness(double totalRateBusiness) {
		this.totalRateBusiness = totalRateBusiness;
	}

	public double getUserLoanMoneyFound() {
		return userLoanMoneyFound;
	}

	public void setUserLoanMoneyFound(double userLoanMoneyFound) {
		this.userLoanMoneyFound = userLoanMoneyFound;
	}

	public int getLoantimesFound() {
		return loantimesFound;
	}

	public void setLoantimesFound(int loantimesFound) {
		this.loantimesFound = loantimesFound;
	}

	public double getTotalRepayFound() {
		return totalRepayFound;
	}

	public void setTotalRepayFound(double totalRepayFound) {
		this.totalRepayFound = totalRepayFound;
	}

	public double getTotalRateFound() {
		return totalRateFound;
	}

	public void setTotalRateFound(double totalRateFound) {
		this.totalRateFound = totalRateFound;
	}

	public List<Double> getMonthRepayBusinesses() {
		return monthRepayBusinesses;
	}

	public void setMonthRepayBusinesses(List<Double> monthRepayBusinesses) {
		this.monthRepayBusinesses = monthRepayBusinesses;
	}

	public List<Double> getMonthRepayFounds() {
		return monthRepayFounds;
	}

	public void setMonthRepayFounds(List<Double> monthRepayFounds) {
		this.monthRepayFounds = monthRepayFounds;
	}

	/**
	 * Builds one row per period. BUSINESS reads only the business list and FOUND reads only the
	 * found list. Any other type merges both lists and adds a rounded total to each row.
	 */
	public List<AdapterDataList> getAdapterDataList() {
		List<AdapterDataList> ls = new ArrayList<AdapterDataList>();
		if (loanType == LoanType.BUSINESS) {
			for (int i = 0; i < getMonthRepayBusinesses().size(); i++) {
				AdapterDataList item = new AdapterDataList();
				item.setLoantime(i + 1);
				item.setMonthRepayBusiness(getMonthRepayBusinesses().get(i));
				ls.add(item);
			}

			return ls;
		} else if (loanType == LoanType.FOUND) {
			for (int i = 0; i < getMonthRepayFounds().size(); i++) {
				AdapterDataList item = new AdapterDataList();
				item.setLoantime(i + 1);
				item.setMonthRepayFound(getMonthRepayFounds().get(i));
				ls.add(item);
			}
		} else {
			int bSize = getMonthRepayBusinesses().size();
			int fSize = getMonthRepayFounds().size();
			// The row count is taken from the longer list. For example, with 240 business periods
			// and 120 found periods, rows 121 to 240 get only a business amount.
			int size = bSize > fSize ? bSize : fSize;
			for (int i = 0; i < size; i++) {
				AdapterDataList item = new AdapterDataList();
				item.setLoantime(i + 1);
				if (i < bSize)
					item.setMonthRepayBusiness(getMonthRepayBusinesses().get(i));
				if (i < fSize)
					item.setMonthRepayFound(getMonthRepayFounds().get(i));
				// The row total is rounded to two decimals, so 1234.567 + 100.0 becomes 1334.57.
				item.setMonthRepayAll(MathUtil.convertDouble(item.getMonthRepayBusiness() + item.getMonthRepayFound(), 2));
				ls.add(item);
			}
		}

		return ls;
	}
}
