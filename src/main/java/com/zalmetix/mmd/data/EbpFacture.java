/*
 * Holds one invoice-like record with amounts, a date, a client and a rep, and renders it as
 * display text. toString picks one of two layouts by type. Type 8 shows the date, amount and
 * client. Any other type shows the date, number and amount, plus an unpaid line when nonregle is
 * not zero. Both layouts prefix the rep when Config.user is "%" and append a non-empty note on its
 * own line.
 */
package com.zalmetix.mmd.data;

import com.zalmetix.mmd.ActivityClient;
import com.zalmetix.mmd.Config;
import com.zalmetix.utils.Utils;

import java.util.Date;

public class EbpFacture {
    public int type;
    public String id, number, client;
    public String note;
    public float ht, ttc, nonregle;
    public Date date;
    public String rep;

    public EbpFacture(int type, String id, String number, Date date, String client, float ht, float ttc, float nonregle, String note, String rep) {
        this.type = type;
        this.id = id;
        this.number = number;
        this.date = date;
        this.client = client;
        this.ht = ht;
        this.ttc = ttc;
        this.nonregle = nonregle;
        this.note = note;
        this.rep = rep;
    }

    public String toString() {
        if (type == 8) return String.format("%s%s :%s€%n    %s%s", Config.user.equals("%") ? rep + ": " : "", Utils.frenchDateFormat.format(date), ActivityClient.stringOfDouble(ttc, 9), client,
                (note != null && !note.isEmpty()) ? "\n" + note : "");

        String retard = "";
        if (nonregle != 0) retard = String.format("%nNon réglé : %.2f€", nonregle);
        return String.format("%s%s, %10s :%s€%s%s", Config.user.equals("%") ? rep + ": " : "", Utils.frenchDateFormat.format(date), number, ActivityClient.stringOfDouble(ttc, 9), retard,
                (note != null && !note.isEmpty()) ? "\n" + note : "");

    }
}
