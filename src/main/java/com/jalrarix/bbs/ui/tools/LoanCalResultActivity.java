package com.jalrarix.bbs.ui.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.bbs.ui.tools.LoanCalActivity.LoanType;
import com.jalrarix.bbs.util.MathUtil;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.whbbs.activity.R;

/**
 * 房贷计算结果：方式一（等额本息）显示总额与月供，方式二（等额本金）另列出每月还款
 */
public class LoanCalResultActivity extends BaseCommonActivity {
	private LoanCalResultMethodTwo result;
	private boolean methodOne, business, found;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		// The extra must be present, because getLoanType is called on it right away.
		result = (LoanCalResultMethodTwo) getIntent().getSerializableExtra(LoanCalResultMethodTwo.INTENT_NAME);
		methodOne = getIntent().getBooleanExtra("method_one", true);
		// COMBINATION sets both business and found.
		business = result.getLoanType() != LoanType.FOUND;
		found = result.getLoanType() != LoanType.BUSINESS;
		// initView and initData look up views in this layout, so it must be set first.
		setContentView(methodOne ? R.layout.loan_cal_method_one_result_layout : R.layout.loan_cal_method_two_result_layout);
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
		((TextView) findViewById(R.id.top_nav_title)).setText(R.string.cal_result);
	}

	@Override
	protected void initData() {
		// The combined totals block is shown only when both parts exist.
		show(findViewById(R.id.userLoanResultLayout), business && found);
		show(findViewById(R.id.userLoanBusinessResultLayout), business);
		show(findViewById(R.id.userLoanFoundResultLayout), found);
		setMoney(R.id.tvUserLoanMoneyAll, "合计贷款总额：", result.getUserLoanMoneyBusiness() + result.getUserLoanMoneyFound());
		setMoney(R.id.tvTotalRepayAll, "合计还款总额：", result.getTotalRepayBusiness() + result.getTotalRepayFound());
		setMoney(R.id.tvTotalRateAll, "合计支付利息：", result.getTotalRateBusiness() + result.getTotalRateFound());
		setMoney(R.id.tvUserLoanMoneyBusiness, "商业贷款总额：", result.getUserLoanMoneyBusiness());
		setMoney(R.id.tvTotalRepayBusiness, "商业贷款还款总额：", result.getTotalRepayBusiness());
		setMoney(R.id.tvTotalRateBusiness, "商业贷款支付利息：", result.getTotalRateBusiness());
		((TextView) findViewById(R.id.tvLoanTimesBusiness)).setText("商业贷款期限：" + result.getLoantimesBusiness() + "个月");
		setMoney(R.id.tvUserLoanMoneyFound, "公积金贷款总额：", result.getUserLoanMoneyFound());
		setMoney(R.id.tvTotalRepayFound, "公积金贷款还款总额：", result.getTotalRepayFound());
		setMoney(R.id.tvTotalRateFound, "公积金贷款支付利息：", result.getTotalRateFound());
		((TextView) findViewById(R.id.tvLoanTimesFound)).setText("公积金贷款期限：" + result.getLoantimesFound() + "个月");
		// In method one all monthly entries are equal, so get(0) is the payment. The list is
		// non-empty because calculate rejected n <= 0.
		if (methodOne) {// 等额本息：月供不变
			StringBuilder msg = new StringBuilder();
			if (business)
				msg.append("商业贷款月供：").append(MathUtil.d2StrWith2Dec(result.getMonthRepayBusinesses().get(0))).append("元\n");
			if (found)
				msg.append("公积金贷款月供：").append(MathUtil.d2StrWith2Dec(result.getMonthRepayFounds().get(0))).append("元");
			((TextView) findViewById(R.id.cal_result_msg)).setText(msg.toString().trim());
		} else {
			// The column headers follow the same visibility rule as the cells in RepayAdapter.
			show(findViewById(R.id.labelMonthRepayBusiness), business);
			show(findViewById(R.id.labelMonthRepayFound), found);
			show(findViewById(R.id.labelMonthRepayAll), business && found);
			RepayAdapter adapter = new RepayAdapter(this);
			adapter.addAll(result.getAdapterDataList());
			((ListView) findViewById(R.id.listView)).setAdapter(adapter);
		}
	}

	private void show(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Formats with two decimals and a "元" suffix.
	 */
	private void setMoney(int id, String label, double money) {
		((TextView) findViewById(id)).setText(label + MathUtil.d2StrWith2Dec(money) + "元");
	}

	/** 每月还款明细 */
	private class RepayAdapter extends BaseListAdapter<AdapterDataList> {

		public RepayAdapter(Context context) {
			super(context);
		}

		private void setCell(View view, boolean visible, double money) {
			show(view, visible);
			((TextView) view).setText(MathUtil.d2StrWith2Dec(money));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every cell's visibility and text are set again on each bind.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_list_loan_cal_method_two_result, parent, false);
			AdapterDataList item = list.get(position);
			((TextView) convertView.findViewById(R.id.tvMonth)).setText("第" + item.getLoantime() + "期");
			setCell(convertView.findViewById(R.id.tvMonthRepayBusiness), business, item.getMonthRepayBusiness());
			setCell(convertView.findViewById(R.id.tvMonthRepayFound), found, item.getMonthRepayFound());
			// The total column is shown only for combination loans.
			setCell(convertView.findViewById(R.id.tvMonthRepayAll), business && found, item.getMonthRepayAll());
			return convertView;
		}
	}
}
