/*
 * Holds a probe's reference, name, price, local stock and remote stock, with a static list that
 * lookups search by reference.
 */
package com.zalmetix.mmd.data;

import com.zalmetix.utils.Utils;

import java.util.ArrayList;

public class Sonde {
    public static ArrayList<Sonde> sondes = new ArrayList<>();

    public String ref, name;
    public int stock;
    public double prix;
    public int stockDeporte;

    /**
     * Returns null silently for a null ref, alerts and returns null for an unknown one, and
     * returns the first match when refs repeat.
     */
    public static Sonde getSondeByRef(String ref) {
        if (ref == null) return null;
        for (Sonde s : sondes) if (s.ref.equals(ref)) return s;
        Utils.smallAlerte("Sonde inconnue : " + ref);
        return null;
    }

    public Sonde(String ref, String name, int stock, double prix, int stockDeporte) {
        this.ref = ref;
        this.name = name;
        this.stock = stock;
        this.prix = prix;
        this.stockDeporte = stockDeporte;
    }

    /**
     * Takes a Sonde, so it overloads rather than overrides Object.equals; List.contains and
     * similar calls still compare by identity.
     */
    public boolean equals(Sonde sonde) {
        if (sonde == null) return false;
        return ref.equals(sonde.ref);
    }

    public String getInfo() {return ref + " : " + name;}
    public String getFullInfo() {return String.format("%s : %s (%.2f€)", ref, name, prix);}
    /**
     * Example: stock 12 and stockDeporte 3 give "   12 +    3".
     */
    public String getFullStock() {return String.format("%5d + %4d", stock, stockDeporte);}
}
