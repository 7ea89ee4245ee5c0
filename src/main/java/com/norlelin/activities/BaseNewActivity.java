/*
 * Declares a plain AppCompatActivity subclass that adds no behaviour.
 */
package com.norlelin.activities;

import android.support.v7.app.AppCompatActivity;

public class BaseNewActivity extends AppCompatActivity {
}
