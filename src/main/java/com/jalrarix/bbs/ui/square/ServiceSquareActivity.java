/*
 * A menu screen in which each button opens one other activity through a plain Intent with no
 * extras and no expected result. All views are looked up and all listeners are attached in
 * preparedCreate. initView and initData do nothing. The targets include ServicePhoneActivity for
 * the phone button, StadiumThreadActivity for the stadium button and TrainTimeActivity for the
 * train button. Other targets are PreferentialActivity, CaptureActivity and LoanCalActivity from
 * other ui packages, plus further activities referenced from this package.
 */
package com.jalrarix.bbs.ui.square;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalrarix.bbs.ui.preferential.PreferentialActivity;
import com.jalrarix.bbs.ui.qrcode.CaptureActivity;
import com.jalrarix.bbs.ui.tools.LoanCalActivity;
import com.jalrarix.core.activity.BaseMenuActivity;
import com.jalrarix.whbbs.activity.R;

/**
 * Extends BaseMenuActivity, unlike the other screens in this package, which extend
 * BaseCommonActivity.
 */
public class ServiceSquareActivity extends BaseMenuActivity {
    private Button btn_preferential;
    private Button weather_btn;
    private Button phone_btn;
    private Button flea_btn;
    private Button discount_btn;
    private Button film_btn;
    private Button stadium_btn;
    private Button train_btn;
    private Button metro_btn;
    private Button qrcode_btn;
    private Button loan_btn;
    private Button btn_coach;

    @Override
    protected void preparedCreate(Bundle savedInstanceState) {
        // The layout resource name is servcie_square, spelled as it stands. Every id looked up
        // below must exist in that layout, or the matching setOnClickListener call will fail on a
        // null view.
        setContentView(R.layout.servcie_square);
        btn_preferential = (Button) findViewById(R.id.btn_preferential);
        weather_btn = (Button) findViewById(R.id.weather_btn);
        phone_btn = (Button) findViewById(R.id.phone_btn);
        flea_btn = (Button) findViewById(R.id.flea_btn);
        discount_btn = (Button) findViewById(R.id.discount_btn);
        film_btn = (Button) findViewById(R.id.film_btn);
        stadium_btn = (Button) findViewById(R.id.stadium_btn);
        train_btn = (Button) findViewById(R.id.train_btn);
        metro_btn = (Button) findViewById(R.id.metro_btn);
        qrcode_btn = (Button) findViewById(R.id.qrcode_btn);
        // The btn_coach field is filled from the id btn_square_coach, not from an id matching the
        // field's name.
        btn_coach= (Button) findViewById(R.id.btn_square_coach);
        loan_btn = (Button) findViewById(R.id.loan_btn);
        // startActivity is called without finish, so this menu stays on the back stack and the
        // back key returns to it.
        btn_preferential.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, PreferentialActivity.class);
                startActivity(intent);
            }
        });
        weather_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, WeatherActivity.class);
                startActivity(intent);
            }
        });
        phone_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, ServicePhoneActivity.class);
                startActivity(intent);
            }
        });
        flea_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, FleaMarketActivity.class);
                startActivity(intent);
            }
        });
        discount_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, LocalDiscountActivity.class);
                startActivity(intent);
            }
        });
        // film_btn opens WeddingActivity.
        film_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, WeddingActivity.class);
                startActivity(intent);
            }
        });

        stadium_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, StadiumThreadActivity.class);
                startActivity(intent);
            }
        });

        train_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, TrainTimeActivity.class);
                startActivity(intent);
            }
        });

        metro_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, MetroActivity.class);
                startActivity(intent);
            }
        });

        qrcode_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, CaptureActivity.class);
                startActivity(intent);
            }
        });
        loan_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServiceSquareActivity.this, LoanCalActivity.class);
                startActivity(intent);
            }
        });
        
        // The coach button opens CoachActivity in the same way as the other buttons.
        btn_coach.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServiceSquareActivity.this, CoachActivity.class);
				startActivity(intent);
			}
		});
    }

    /**
     * Left empty; all view setup happens in preparedCreate.
     */
    @Override
    protected void initView() {

    }

    /**
     * Left empty; nothing is loaded here.
     */
    @Override
    protected void initData() {

    }

}
