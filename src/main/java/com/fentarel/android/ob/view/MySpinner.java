/*
 * A spinner that, while it is being built, uses reflection to install Spinner's internal
 * item-click listener. That listener resets AdapterView's remembered previous selection to -1
 * after each click. Picking the same item again then no longer matches the stored old position
 * when the selection change is checked.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MySpinner extends AppCompatSpinner {
    public MySpinner(Context context) {
        super(context);
        installItemClickHook();
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        installItemClickHook();
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        installItemClickHook();
    }

    /**
     * Runs from every constructor after the superclass is built; a missing method or an access
     * failure is printed, and the spinner keeps its default behavior.
     */
    private void installItemClickHook() {
        try {

            Method method = Spinner.class.getDeclaredMethod("setOnItemClickListenerInt", OnItemClickListener.class);
            method.setAccessible(true);
            method.invoke(this, new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The field is looked up on AdapterView because it is declared there, not
                        // on Spinner; -1 is AdapterView's invalid position.
                        Field mOldSelectedPosition = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                        mOldSelectedPosition.setAccessible(true);
                        mOldSelectedPosition.setInt(MySpinner.this, -1);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
