// Stand-in for the ironSource SDK 7 (not served by any registry): only the members this project calls.
package com.ironsource.mediationsdk.model;

public class Placement {
}
