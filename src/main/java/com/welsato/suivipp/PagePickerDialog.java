/*
 * Shows a small dialog with the current page pre-filled and a range label, and reports a typed
 * page number through the onPageSelected callback. The OK handler parses the trimmed text and
 * calls back, then dismisses, only when the number lies in 1..totalPages; otherwise it marks the
 * field with an error and the dialog stays open.
 */
package com.welsato.suivipp;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialogue léger pour choisir un numéro de page (ou saisir manuellement un numéro de page).
 */
public final class PagePickerDialog extends Dialog {

    /**
     * Called with the chosen page before dismiss(), only after the range check passes.
     */
    private final Function1<? super Integer, Unit> onPageSelected;
    private final int currentPage;
    private final int totalPages;

    /**
     * currentPage is not checked against totalPages; it is only shown as the initial text.
     */
    public PagePickerDialog(Context context, int currentPage, int totalPages, Function1<? super Integer, Unit> onPageSelected) {
        super(context);
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.onPageSelected = onPageSelected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_page_picker);

        // Each view is null-checked, so a layout lacking an id just loses that part; without
        // btn_ok no page can ever be selected.
        final TextView pageRange = findViewById(R.id.tv_page_range);
        final EditText pageInput = findViewById(R.id.et_page_number);
        final Button cancel = findViewById(R.id.btn_cancel);
        final Button ok = findViewById(R.id.btn_ok);

        if (pageRange != null) pageRange.setText("Page (1 sur " + totalPages + ")");
        if (pageInput != null) pageInput.setText(String.valueOf(currentPage));
        // Selecting the pre-filled number lets typing replace it instead of appending to it.
        if (pageInput != null) pageInput.selectAll();

        if (cancel != null) {
            cancel.setOnClickListener(v -> dismiss());
        }

        if (ok != null) {
            ok.setOnClickListener(v -> {
                Integer page = null;
                Editable editable;
                String raw;
                String input;
                if (pageInput != null && (editable = pageInput.getText()) != null && (raw = editable.toString()) != null) {
                    // Example: " 7 " trims to "7" and toIntOrNull gives 7, so with totalPages 12
                    // the callback gets 7; "0", "13" or "abc" show the error instead.
                    input = StringsKt.trim(raw).toString();
                } else {
                    input = null;
                }
                if (input != null) {
                    page = StringsKt.toIntOrNull(input);
                }
                // IntRange is inclusive at both ends; with totalPages 0 or below it is empty, so
                // every entry is rejected.
                if (page != null && new IntRange(1, totalPages).contains(page)) {
                    onPageSelected.invoke(page);
                    dismiss();
                } else {
                    if (pageInput != null) pageInput.setError("Page valide : 1 à " + totalPages);
                }
            });
        }
    }
}
