/*
 * Adds nothing to VendorDetailsAdapter; the constructor passes the VendorView and the item strings
 * straight to the superclass.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import java.util.List;

/**
 * The rows under a favourite vendor on VendorView. They are the VendorDetailsAdapter rows: a
 * "details" row opens the vendor in Vendor. VendorView hands in a new list through setItems.
 */
public class VendorTabsAdapter extends VendorDetailsAdapter {

    public VendorTabsAdapter(VendorView context, List<String> items) {
        super(context, items);
    }
}
