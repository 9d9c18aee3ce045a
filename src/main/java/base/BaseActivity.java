package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 功能描述：原生页面的基类
 */
public class BaseActivity extends AppCompatActivity {
}
