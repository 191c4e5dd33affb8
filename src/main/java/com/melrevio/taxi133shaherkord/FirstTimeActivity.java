/*
 * Shows a four-page introduction, one page at a time, each with a title, body text and icon.
 * onCreate binds the views and fonts, then doStep draws the page held in step; the back and next
 * handlers change step and call doStep again. Closing early, or moving past the last page, stores
 * false under "isfirsttime" in DataService.settings and ends the activity.
 */
package com.melrevio.taxi133shaherkord;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FirstTimeActivity extends AppCompatActivity {
    /**
     * Current page, counted from 1; doStep keeps it at 1 or above.
     */
    int step = 1;
    /**
     * Number of pages; a step above this ends the introduction.
     */
    int step_cnt = 4;
    ImageView iconI;
    TextView titleT;
    TextView txtT;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fistuser);
        init();
        doStep();
    }

    /**
     * Skips the remaining pages; the flag is stored before finish so it is kept even though the
     * activity ends here.
     */
    public void closeClick(View v){
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putBoolean("isfirsttime", false);
        editor.apply();
        finish();
    }
    /**
     * Clamps at 1, so pressing back on the first page just redraws it.
     */
    public void prvClick(View v){
        if(step<=1)
            step=1;
        else
            step--;
        doStep();
    }
    public void nextClick(View v){
        step++;
        doStep();
    }

    /**
     * Draws the page for step and sets the back button state. Pages are matched by exact value, so
     * step 5 (next pressed on page 4) calls finish() and then matches no branch, leaving page 4's
     * content on screen while the activity closes.
     */
    public void doStep(){
        if(step>step_cnt){
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putBoolean("isfirsttime", false);
            editor.apply();
            finish();
        }
        // Guard for any caller that leaves step below 1; prvClick already clamps.
        if(step<1)
            step=1;
        if(step==1){
            txtT.setText(" با " + getString(R.string.app_namefa) + " وسایل نقلیه اطراف خود را سریع مشاهده کنید و تنها با چند کلیک سرویس مورد نیاز خود را درخواست کنید. هزینه سرویس را نقدا به راننده پرداخت نمایید");
            titleT.setText("درخواست سریع سرویس");
            iconI.setImageResource(R.drawable.ic_airplane);
        }
        else if(step==2){
            txtT.setText("شماره موبایلی که در ثبت نام وارد می کنید در اختیار راننده قرار می گیرد تا برای یافتن شما تماس بگیرد. شما نیز می توانید با راننده تماس بگیرید");
            titleT.setText("ارتباط سریع و نزدیک با راننده");
            iconI.setImageResource(R.drawable.ic_phone);
        }
        else if(step==3){
            txtT.setText(getString(R.string.app_namefa)+"تحت قوانین جمهوری اسلامی ایران و اتحادیه کسب و کارهای مجازی است. اطلاعات شما نزد ما محفوظ بوده و در اختیار هیچ کس قرار نمی گیرد. ");
            titleT.setText("مقررات و امنیت");
            iconI.setImageResource(R.drawable.ic_security);
        }
        else if(step==4){
            txtT.setText("درصورت نیاز به فاکتور رسمی می توانید با تلفن پشتیبانی تماس بگیرید تا برایتان ارسال شود. همچنین برای شکایات و گزارش تخلف تماس بگیرید\n" + getString(R.string.supportphone));
            titleT.setText("پشتیبانی");
            iconI.setImageResource(R.drawable.ic_phone);
        }

        // Back is disabled only on page 1, so the first page can't be left backwards; every other
        // page enables it.
        if(step==1){
            ImageView b = findViewById(R.id.prvB);
            b.setEnabled(false);
        }
        else {
            ImageView b = findViewById(R.id.prvB);
            b.setEnabled(true);
        }
    }

    private void init(){
        iconI = findViewById(R.id.iconI);
        titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        txtT = findViewById(R.id.txtT);
        txtT.setTypeface(DataService.Yekan);
        Button closeb = findViewById(R.id.closeB);
        closeb.setTypeface(DataService.Titr);
    }

}
