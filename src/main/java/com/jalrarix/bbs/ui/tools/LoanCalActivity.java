package com.jalrarix.bbs.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 房贷计算器：商业贷款、公积金贷款或组合贷款，等额本息（方式一）或等额本金（方式二）
 */
public class LoanCalActivity extends BaseCommonActivity {
	/** 贷款类型：商业贷款、公积金贷款、组合贷款 */
	public enum LoanType {
		/**
		 * BUSINESS uses only the business inputs, FOUND only the housing-fund inputs, and
		 * COMBINATION uses both.
		 */
		BUSINESS, FOUND, COMBINATION
	}

	private LoanType loanType = LoanType.BUSINESS;
	private boolean methodOne = true;
	private TextView tvPayMethod;
	private EditText etBusinessMoney, etFoundMoney, etBusinessYear, etFoundYear, etBusinessRate, etFoundRate;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.loan_cal_layout);
	}

	@Override
	protected void initView() {
		Button top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.top_nav_title)).setText(R.string.text_loan_cal);
		tvPayMethod = (TextView) findViewById(R.id.tvPayMethod);
		etBusinessMoney = (EditText) findViewById(R.id.etUserBusinessMoney);
		etFoundMoney = (EditText) findViewById(R.id.etUserFoundMoney);
		etBusinessYear = (EditText) findViewById(R.id.tvUserBusinessLoanYear);
		etFoundYear = (EditText) findViewById(R.id.tvUserFoundLoanYear);
		etBusinessRate = (EditText) findViewById(R.id.tvShowUserBusinessRate);
		etFoundRate = (EditText) findViewById(R.id.tvShowUserFoundRate);
	}

	@Override
	protected void initData() {
		((RadioGroup) findViewById(R.id.bt_loan_type_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than bt_found or bt_mix maps to BUSINESS.
				loanType = checkedId == R.id.bt_found ? LoanType.FOUND : checkedId == R.id.bt_mix ? LoanType.COMBINATION : LoanType.BUSINESS;
				showInputs();
			}
		});
		tvPayMethod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts as equal installments. The label text changes only after the first tap.
				methodOne = !methodOne;
				tvPayMethod.setText(methodOne ? "等额本息" : "等额本金");
			}
		});
		findViewById(R.id.btCal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoanCalResultMethodTwo result = new LoanCalResultMethodTwo();
				result.setLoanType(loanType);
				// Short-circuit order matters. The business part is computed unless the type is
				// FOUND, and the fund part unless the type is BUSINESS. COMBINATION needs both to
				// succeed, and the first failure stops before the result screen opens.
				if ((loanType == LoanType.FOUND || calculate(result, true)) && (loanType == LoanType.BUSINESS || calculate(result, false))) {
					Intent intent = new Intent(LoanCalActivity.this, LoanCalResultActivity.class);
					intent.putExtra(LoanCalResultMethodTwo.INTENT_NAME, result);
					// The "method_one" key must match the one LoanCalResultActivity reads.
					intent.putExtra("method_one", methodOne);
					startActivity(intent);
				}
			}
		});
		// Applies the input visibility for the default BUSINESS type before any radio change.
		showInputs();
	}

	/** 按贷款类型显示商贷/公积金的输入项 */
	private void showInputs() {
		int business = loanType == LoanType.FOUND ? View.GONE : View.VISIBLE;
		int found = loanType == LoanType.BUSINESS ? View.GONE : View.VISIBLE;
		findViewById(R.id.userBusinessMoneyLayout).setVisibility(business);
		findViewById(R.id.userBusinessLoanYearLayout).setVisibility(business);
		findViewById(R.id.userFoundMoneyLayout).setVisibility(found);
		findViewById(R.id.userFoundLoanYearLayout).setVisibility(found);
	}

	/**
	 * 计算商贷（business）或公积金贷款的本息与每月还款，金额单位万元、年利率单位%；输入有误时提示并返回 false
	 */
	private boolean calculate(LoanCalResultMethodTwo result, boolean business) {
		String money = (business ? etBusinessMoney : etFoundMoney).getText().toString().trim();
		if (TextUtils.isEmpty(money)) {
			showToast(business ? R.string.msg_empty_business_money : R.string.msg_empty_found_money);
			return false;
		}
		double p, rate;
		int n;
		try {
			// Money is entered in units of 10,000 yuan, so "50" becomes 500000. Years are
			// multiplied by 12 to give months. The annual percent is divided by 1200 to give a
			// monthly rate: 4.9 becomes about 0.0040833.
			p = Double.parseDouble(money) * 10000;
			// A fractional year such as "2.5" fails parseInt and is rejected.
			n = Integer.parseInt((business ? etBusinessYear : etFoundYear).getText().toString().trim()) * 12;
			rate = Double.parseDouble((business ? etBusinessRate : etFoundRate).getText().toString().trim()) / 1200;
			// A zero rate is allowed and a negative one is not. Throwing here reuses the same
			// toast for every bad value.
			if (p <= 0 || n <= 0 || rate < 0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			showToast("请输入正确的贷款金额、年限和利率");
			return false;
		}
		// In method one every entry is the same payment, and the result screen reads only the
		// first one.
		List<Double> months = new ArrayList<Double>();
		double total = 0;
		for (int i = 0; i < n; i++) {
			double month;
			if (methodOne) {// 等额本息：每月相同
				// The zero-rate case avoids dividing by zero. Example: p=120000, n=12, rate 0
				// gives 10000 a month. With p=100000, rate=0.005, n=12: 500 × 1.0616778 /
				// 0.0616778 ≈ 8606.64.
				month = rate == 0 ? p / n : p * rate * Math.pow(1 + rate, n) / (Math.pow(1 + rate, n) - 1);
			} else {// 等额本金：每月本金相同，利息按剩余本金计
				// Principal is p/n each month, plus interest on the principal still owed. Example:
				// p=120000, n=12, rate=0.005 gives 10600 in month 1 and 10050 in month 12.
				month = p / n + (p - p * i / n) * rate;
			}
			months.add(month);
			total += month;
		}
		if (business) {
			result.setUserLoanMoneyBusiness(p);
			result.setLoantimesBusiness(n);
			result.setTotalRepayBusiness(total);
			// Interest is the total repaid minus the principal.
			result.setTotalRateBusiness(total - p);
			result.setMonthRepayBusinesses(months);
		} else {
			result.setUserLoanMoneyFound(p);
			result.setLoantimesFound(n);
			result.setTotalRepayFound(total);
			result.setTotalRateFound(total - p);
			result.setMonthRepayFounds(months);
		}
		return true;
	}
}
