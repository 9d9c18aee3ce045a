/*
 * Builds a 48 dp blue title bar in code: a back label at the start edge, a centred title, a submit
 * label at the end edge and a second label just before it. Layout attributes can replace the title
 * and the two right-hand texts. Those two labels stay hidden until their setter attaches a click
 * listener and shows them.
 */
package view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvilor.flutter_ahj_app.R;

/**
 * 功能描述：原生页面的标题栏：左边返回（关闭所在页面），中间标题，右边两个文字按钮（设置了监听才显示）
 * 布局属性：titleText、submitText（默认"提交"）、rigth2Text（默认"重画"）
 */
public class TitleWidget extends RelativeLayout {
    private final TextView tvBack;
    private final TextView tvTitle;
    private final TextView tvSubmit;
    private final TextView tvRigth2;

    public TitleWidget(Context context) {
        this(context, null);
    }

    public TitleWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#1E88E5"));
        // Each child gets the full bar height and the bar's minimum height matches it, so the
        // labels centre vertically.
        int height = dp(48);
        setMinimumHeight(height);

        // Children are built with their default texts before the attributes are read, so attribute
        // values replace those defaults.
        tvBack = text("‹ 返回", 16);
        tvBack.setId(R.id.tw_back);
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        backParams.addRule(ALIGN_PARENT_START);
        addView(tvBack, backParams);
        tvBack.setOnClickListener(v -> {
            // The page is finished only when the widget's context is itself an Activity; with a
            // wrapped context the back label does nothing.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        });

        tvTitle = text("", 18);
        tvTitle.setId(R.id.tw_title);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(tvTitle, titleParams);

        tvSubmit = text("提交", 16);
        tvSubmit.setId(R.id.tw_submit);
        LayoutParams submitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        submitParams.addRule(ALIGN_PARENT_END);
        addView(tvSubmit, submitParams);

        tvRigth2 = text("重画", 16);
        tvRigth2.setId(R.id.tw_rigth2);
        LayoutParams rigth2Params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        // This label is placed just before the child with id tw_submit, which is why the submit
        // label is given that id.
        rigth2Params.addRule(START_OF, R.id.tw_submit);
        addView(tvRigth2, rigth2Params);

        // attrs is null when the one-argument constructor is used, so no values are found, the
        // title is set to null and shows empty, and the default texts remain.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleWidget);
        tvTitle.setText(a.getString(R.styleable.TitleWidget_titleText));
        // hasValue keeps the built-in 提交 and 重画 texts unless the layout gives its own.
        if (a.hasValue(R.styleable.TitleWidget_submitText)) {
            tvSubmit.setText(a.getString(R.styleable.TitleWidget_submitText));
        }
        if (a.hasValue(R.styleable.TitleWidget_rigth2Text)) {
            tvRigth2.setText(a.getString(R.styleable.TitleWidget_rigth2Text));
        }
        // The TypedArray is returned for reuse and must not be read after this.
        a.recycle();
        // The labels are hidden here, whatever the layout says, and only the listener setters show
        // them.
        tvSubmit.setVisibility(GONE);
        tvRigth2.setVisibility(GONE);
    }

    private TextView text(String text, int sp) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(12), 0, dp(12), 0);
        return tv;
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel: at density 2.75, 48 dp gives 132 and 12 dp gives 33.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 右边的"提交" */
    public void setSubmitListener(View.OnClickListener listener) {
        tvSubmit.setOnClickListener(listener);
        // Setting a listener is what makes the label appear, and even a null listener shows it.
        tvSubmit.setVisibility(VISIBLE);
    }

    /** 右边第二个按钮（"重画"） */
    public void setRigth2TextListener(View.OnClickListener listener) {
        tvRigth2.setOnClickListener(listener);
        tvRigth2.setVisibility(VISIBLE);
    }
}
