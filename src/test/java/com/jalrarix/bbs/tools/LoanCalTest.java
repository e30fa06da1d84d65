/*
 * Tests for the mortgage calculator. Each test fills amount, years and annual rate percent, clicks
 * calculate, launches the result screen and compares its texts with values recomputed here. An
 * amount of "1" means 10,000 yuan. Clicking tvPayMethod switches from the default equal instalment
 * to equal principal. bt_mix adds the provident fund fields, and bt_found switches to a fund-only
 * loan.
 */
package com.jalrarix.bbs.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.bbs.AppTest;
import com.jalrarix.bbs.ui.tools.LoanCalActivity;
import com.jalrarix.bbs.ui.tools.LoanCalResultActivity;
import com.jalrarix.whbbs.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 房贷计算器：等额本息、等额本金、组合贷款的月供与总额 */
@RunWith(RobolectricTestRunner.class)
public class LoanCalTest extends AppTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String money(double d) {
		// %,.2f groups thousands and keeps two decimals, so 10650 becomes "10,650.00" when the
		// default locale uses a comma as the grouping mark.
		return String.format("%,.2f", d);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private Activity calculator(String money, String years, String rate) throws Exception {
		Activity a = launch(new Intent(app, LoanCalActivity.class));
		type(a, R.id.etUserBusinessMoney, money);
		type(a, R.id.tvUserBusinessLoanYear, years);
		type(a, R.id.tvShowUserBusinessRate, rate);
		return a;
	}

	private static Activity calculate(Activity a) throws Exception {
		// Checks that the started intent targets the result screen before launching it.
		a.findViewById(R.id.btCal).performClick();
		Intent result = shadowOf(a).getNextStartedActivity();
		assertEquals(LoanCalResultActivity.class.getName(), result.getComponent().getClassName());
		return launch(result);
	}

	/** 1 万元、1 年、年利率 12%，等额本金：每月本金相同，利息按剩余本金计 */
	@Test
	public void equalPrincipalRepaymentsForAYear() throws Exception {
		Activity a = calculator("1", "1", "12");
		// One click moves the pay method from the default to equal principal.
		a.findViewById(R.id.tvPayMethod).performClick();
		assertEquals("等额本金", text(a, R.id.tvPayMethod));
		Activity r = calculate(a);
		ListView lv = (ListView) r.findViewById(R.id.listView);
		assertEquals(12, lv.getAdapter().getCount());
		double balance = 10000, total = 0;
		for (int i = 0; i < 12; i++) {
			// Month 1: 833.33 + 10000 × 1% = 933.33. Month 12: 833.33 + 833.33 × 1% = 841.67.
			// Interest sums to 100 × 78 / 12 = 650.
			double pay = 10000 / 12.0 + balance * 0.01;
			balance -= 10000 / 12.0;
			total += pay;
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals("第" + (i + 1) + "期", cell(row, R.id.tvMonth));
			assertEquals(money(pay), cell(row, R.id.tvMonthRepayBusiness));
			// With a business-only loan the fund column is hidden on every row.
			assertEquals(View.GONE, row.findViewById(R.id.tvMonthRepayFound).getVisibility());
		}
		// The fixed strings catch a change made to both the screen and the formula here.
		assertEquals("933.33", cell(lv.getAdapter().getView(0, null, lv), R.id.tvMonthRepayBusiness));
		assertEquals("商业贷款还款总额：" + money(total) + "元", text(r, R.id.tvTotalRepayBusiness));
		assertEquals("商业贷款还款总额：10,650.00元", text(r, R.id.tvTotalRepayBusiness));
		assertEquals("商业贷款支付利息：650.00元", text(r, R.id.tvTotalRateBusiness));
		assertEquals("商业贷款期限：12个月", text(r, R.id.tvLoanTimesBusiness));
		assertEquals(View.GONE, r.findViewById(R.id.userLoanFoundResultLayout).getVisibility());
	}

	/** 等额本息：月供 M 使 12 个月后余额为零，即 M = P·(1+r)^12 / Σ(1+r)^k */
	@Test
	public void equalInstalmentRepaymentsForAYear() throws Exception {
		double grown = 10000, sum = 0;
		for (int k = 0; k < 12; k++) {
			// After the loop grown = 10000 × 1.01^12 ≈ 11268.25 and sum = Σ1.01^k for k = 0..11 ≈
			// 12.6825, so m ≈ 888.49.
			sum += Math.pow(1.01, k);
			grown *= 1.01;
		}
		double m = grown / sum;
		Activity r = calculate(calculator("1", "1", "12"));
		assertEquals("商业贷款月供：" + money(m) + "元", text(r, R.id.cal_result_msg));
		assertEquals("商业贷款月供：888.49元", text(r, R.id.cal_result_msg));
		assertEquals("商业贷款还款总额：" + money(12 * m) + "元", text(r, R.id.tvTotalRepayBusiness));
		assertEquals("商业贷款支付利息：" + money(12 * m - 10000) + "元", text(r, R.id.tvTotalRateBusiness));
	}

	/** 组合贷款期限不同：短的一项还完后，合计只含另一项 */
	@Test
	public void combinedLoansWithDifferentTerms() throws Exception {
		Activity a = calculator("1", "1", "12");
		a.findViewById(R.id.bt_mix).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.userFoundMoneyLayout).getVisibility());
		// The fund loan is 24,000 yuan over 2 years at 6%, which is 0.5% a month. The later
		// tvPayMethod click sets equal principal for both loans.
		type(a, R.id.etUserFoundMoney, "2.4");
		type(a, R.id.tvUserFoundLoanYear, "2");
		type(a, R.id.tvShowUserFoundRate, "6");
		a.findViewById(R.id.tvPayMethod).performClick();
		Activity r = calculate(a);
		ListView lv = (ListView) r.findViewById(R.id.listView);
		// The list runs to the longer term, 24 months.
		assertEquals(24, lv.getAdapter().getCount());
		View first = lv.getAdapter().getView(0, null, lv), last = lv.getAdapter().getView(23, null, lv);
		assertEquals("933.33", cell(first, R.id.tvMonthRepayBusiness));
		assertEquals("1,120.00", cell(first, R.id.tvMonthRepayFound)); // 1000 + 24000 × 0.5%
		assertEquals("2,053.33", cell(first, R.id.tvMonthRepayAll));
		assertEquals("1,005.00", cell(last, R.id.tvMonthRepayFound)); // 1000 + 1000 × 0.5%
		// By month 24 the business loan is repaid, so the combined figure is the fund payment
		// alone.
		assertEquals("1,005.00", cell(last, R.id.tvMonthRepayAll));
		// 公积金利息 = 24000 × 0.5% × (24+…+1)/24 = 1500
		assertEquals("合计还款总额：" + money(10650 + 25500) + "元", text(r, R.id.tvTotalRepayAll));
		// Totals: 10,650 business plus 24,000 + 1,500 fund = 36,150 repaid, and 650 + 1,500 =
		// 2,150 interest.
		assertEquals("合计支付利息：2,150.00元", text(r, R.id.tvTotalRateAll));
	}

	@Test
	public void missingAmountIsReported() throws Exception {
		Activity a = calculator("", "1", "12");
		a.findViewById(R.id.btCal).performClick();
		assertEquals("请输入商业贷款金额", ShadowToast.getTextOfLatestToast());
		// Switching to fund-only hides the business fields, so the next check is on the empty fund
		// amount.
		a.findViewById(R.id.bt_found).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.userBusinessMoneyLayout).getVisibility());
		a.findViewById(R.id.btCal).performClick();
		assertEquals("请输入公积金贷款金额", ShadowToast.getTextOfLatestToast());
		// Neither rejected input starts the result screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
