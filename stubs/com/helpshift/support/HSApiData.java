// Stand-in for the Helpshift SDK's HSApiData: holds the FAQs, as the SDK holds those its server sent.
package com.helpshift.support;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class HSApiData {

    private static final List<Faq> faqs = new ArrayList<>();

    public HSApiData(Context context) {
    }

    public static void storeFaqs(List<Faq> serverFaqs) {
        synchronized (faqs) {
            faqs.clear();
            faqs.addAll(serverFaqs);
        }
    }

    // The patch asks for every FAQ (no tag filter)
    public List<Faq> getAllFaqs(Object tagFilter) {
        synchronized (faqs) {
            return new ArrayList<>(faqs);
        }
    }
}
