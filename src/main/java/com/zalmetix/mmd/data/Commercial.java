/*
 * Holds the shared static list of salespeople, each an id paired with initials, and answers
 * lookups over it: id to initials, the initials in Config.user back to an id, and a membership
 * test on initials. Each lookup is a linear scan that returns the first match.
 */
package com.zalmetix.mmd.data;

import com.zalmetix.mmd.Config;

import java.util.ArrayList;

public class Commercial {
    public static ArrayList<Commercial> commerciaux = new ArrayList<>();

    String id;
    String initiale;

    public Commercial(String id, String initiale) {
        this.id = id;
        this.initiale = initiale;
    }

    static String repOfColleague(String colleague) { //renvoie la rep ou "null"
        if (colleague == null) return "null";
        for (Commercial commercial : commerciaux) {
            if (commercial.id.equals(colleague)) return commercial.initiale;
        }
        return "null";
    }

    static String getColleagueId() {
        for (Commercial commercial : commerciaux) {
            if (commercial.initiale.equals(Config.user)) return commercial.id;
        }
        return "%";
    }

    static boolean isRep(String rep) {
        for (Commercial commercial : commerciaux) {
            if (commercial.initiale.equals(rep)) return true;
        }
        return false;
    }
}
