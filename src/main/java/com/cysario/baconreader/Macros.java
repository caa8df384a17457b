/*
 * Builds, on first use, a lookup table from short lowercase text keys to Android drawable resource
 * ids, and hands that same table to every later caller. GetRageFaces is the only entry point: its
 * first call fills the static map with fixed key-to-image pairs, and each later call returns the
 * map that is already there. Callers resolve a key with a plain map lookup, which matches exactly
 * and case-sensitively, so a key must already be in the lowercase form stored here. The returned
 * map is the shared instance itself, so any change a caller makes is seen by all later lookups.
 */
package com.cysario.baconreader;

import java.util.HashMap;
import java.util.Map;

public class Macros {
	/**
	 * Stays null until the first GetRageFaces call assigns it; the null check there is the only
	 * thing that decides whether the table still needs building.
	 */
	private static Map<String, Integer> rageFaces;
	/**
	 * Returns the key-to-drawable table, creating it on demand. A key missing from the table makes
	 * get return null, and unboxing that null Integer into an int throws NullPointerException, so
	 * callers should check containsKey or test for null before using the value.
	 */
	public static Map<String, Integer> GetRageFaces() {
		// A non-null field means an earlier call has already assigned the map, so it is returned
		// as it is and none of the puts below run again.
		if(rageFaces != null) 
			return rageFaces;
		
		// The map is assigned to the static field before it is filled, so entries go straight into
		// the shared instance rather than into a local copy published at the end.
		rageFaces = new HashMap<String, Integer>();
		// Each put pairs a key with a resource id from the generated R class. A key need not match
		// its resource name: "poker" maps to R.drawable.mc_pokerface. So the resource for a key
		// must be read from its own line, never inferred from the key.
		rageFaces.put("awman", R.drawable.mc_awman);
		rageFaces.put("megustaperfect", R.drawable.mc_megustaperfect);
		rageFaces.put("megusta", R.drawable.mc_megusta);
		rageFaces.put("harpdarp", R.drawable.mc_harpdarp);
		rageFaces.put("bepistrollingyoubetter", R.drawable.mc_megusta);
		rageFaces.put("fu", R.drawable.mc_fu);
		rageFaces.put("troll", R.drawable.mc_troll);
		rageFaces.put("rtroll", R.drawable.mc_rtroll);
		rageFaces.put("sadtroll", R.drawable.mc_sadtroll);
		rageFaces.put("eyes", R.drawable.mc_eyes);
		rageFaces.put("uhm", R.drawable.mc_uhm);
		rageFaces.put("gah", R.drawable.mc_gah);
		rageFaces.put("poker", R.drawable.mc_pokerface);
		rageFaces.put("wetodddog", R.drawable.mc_wetodddog);
		rageFaces.put("trolldad", R.drawable.mc_trolldad);
		rageFaces.put("high", R.drawable.mc_high);
		rageFaces.put("son", R.drawable.mc_son);
		rageFaces.put("lol", R.drawable.mc_lol);
		rageFaces.put("fy1", R.drawable.mc_fy1);
		rageFaces.put("yey", R.drawable.mc_yey);
		rageFaces.put("happy", R.drawable.mc_happy);
		rageFaces.put("beh", R.drawable.mc_beh);
		rageFaces.put("wat", R.drawable.mc_wat);
		rageFaces.put("perfect", R.drawable.mc_perfect);
		rageFaces.put("ewbte", R.drawable.mc_ewbte);
		rageFaces.put("pft", R.drawable.mc_pft);
		rageFaces.put("futext", R.drawable.mc_futext);
		rageFaces.put("dude", R.drawable.mc_dude);
		rageFaces.put("milk", R.drawable.mc_milk);
		rageFaces.put("rmilk", R.drawable.mc_rmilk);	
		rageFaces.put("pickletime", R.drawable.mc_pickletime);
		rageFaces.put("gwah", R.drawable.mc_gwah);
		// Keys from here through gtongue share a leading g with their drawable names, but each
		// still needs its own entry, because lookup never strips or adds a prefix.
		rageFaces.put("ghappy", R.drawable.mc_ghappy);
		rageFaces.put("gohno", R.drawable.mc_gohno);
		rageFaces.put("gfu", R.drawable.mc_gfu);
		rageFaces.put("gsmile", R.drawable.mc_gsmile);
		rageFaces.put("gbeh", R.drawable.mc_gbeh);
		rageFaces.put("gwat", R.drawable.mc_gwat);
		rageFaces.put("guhm", R.drawable.mc_guhm);
		rageFaces.put("gyey", R.drawable.mc_gyey);
		rageFaces.put("gtongue", R.drawable.mc_gtongue);
		rageFaces.put("vuvu", R.drawable.mc_vuvu);
		rageFaces.put("okay", R.drawable.mc_okay);
		rageFaces.put("wtf", R.drawable.mc_wtf);
		rageFaces.put("fuckthatshit", R.drawable.mc_fuckthatshit);
		rageFaces.put("teethrage", R.drawable.mc_teethrage);
		rageFaces.put("foreveralone", R.drawable.mc_foreveralone);
		rageFaces.put("blackhair", R.drawable.mc_blackhair);
		rageFaces.put("omg", R.drawable.mc_omg);
		rageFaces.put("straight", R.drawable.mc_straight);
		rageFaces.put("whoa", R.drawable.mc_whoa);
		rageFaces.put("sad", R.drawable.mc_sad);
		rageFaces.put("notsure", R.drawable.mc_notsure);
		rageFaces.put("hmm", R.drawable.mc_hmm);
		rageFaces.put("challengeaccepted", R.drawable.mc_challengeaccepted);
		rageFaces.put("stare", R.drawable.mc_stare);
		rageFaces.put("disapprove", R.drawable.mc_disapprove);
		rageFaces.put("wayevil", R.drawable.mc_wayevil);
		rageFaces.put("melvin", R.drawable.mc_melvin);
		rageFaces.put("fumanchu", R.drawable.mc_fumanchu);
		rageFaces.put("cereal", R.drawable.mc_cereal);
		rageFaces.put("notokay", R.drawable.mc_notokay);
		rageFaces.put("gtfo", R.drawable.mc_gtfo);
		// Both spellings map to the same drawable, so either key shows the same image. The map
		// allows many keys per resource id but only one id per key.
		rageFaces.put("awyea", R.drawable.mc_awyea); 
		rageFaces.put("awyeah", R.drawable.mc_awyea); 
		rageFaces.put("yuno", R.drawable.mc_yuno);
		// As with the pair above, two keys point at one drawable, so either spelling resolves.
		rageFaces.put("surprised", R.drawable.mc_surprised);
		rageFaces.put("suprised", R.drawable.mc_surprised);
		rageFaces.put("ajlie", R.drawable.mc_ajlie);
		rageFaces.put("priceless", R.drawable.mc_priceless);
		// HashMap.put overwrites, so adding an entry whose key already exists silently replaces
		// the earlier value. A new key must therefore differ from every key above and below, or
		// the later put wins.
		rageFaces.put("flutterjerk", R.drawable.mc_flutterjerk);
		rageFaces.put("twipride", R.drawable.mc_twipride);
		rageFaces.put("celestiamad", R.drawable.mc_celestiamad);
		rageFaces.put("twicrazy", R.drawable.mc_twicrazy);
		rageFaces.put("lunateehee", R.drawable.mc_lunateehee);
		rageFaces.put("lunawait", R.drawable.mc_lunawait);
		rageFaces.put("derpwizard", R.drawable.mc_derpwizard);
		rageFaces.put("ajhappy", R.drawable.mc_ajhappy);
		rageFaces.put("pinkiefear", R.drawable.mc_pinkiefear);
		rageFaces.put("twibeam", R.drawable.mc_twibeam);
		rageFaces.put("raritydaww", R.drawable.mc_raritydaww);
		rageFaces.put("scootacheer", R.drawable.mc_scootacheer);
		rageFaces.put("swagintosh", R.drawable.mc_swagintosh);
		rageFaces.put("ajsup", R.drawable.mc_ajsup);
		rageFaces.put("flutterwhoa", R.drawable.mc_flutterwhoa);
		rageFaces.put("rdcry", R.drawable.mc_rdcry);
		rageFaces.put("ohcomeon", R.drawable.mc_ohcomeon);
		rageFaces.put("ppcute", R.drawable.mc_ppcute);
		rageFaces.put("abbored", R.drawable.mc_abbored);
		rageFaces.put("raritynews", R.drawable.mc_raritynews);
		rageFaces.put("sbbook", R.drawable.mc_sbbook);
		rageFaces.put("scootaplease", R.drawable.mc_scootaplease);
		rageFaces.put("twiright", R.drawable.mc_twiright);
		rageFaces.put("celestiawut", R.drawable.mc_celestiawut);
		rageFaces.put("grannysmith", R.drawable.mc_grannysmith);
		rageFaces.put("shiningarmor", R.drawable.mc_shiningarmor);
		rageFaces.put("chrysalis", R.drawable.mc_chrysalis);
		rageFaces.put("cadence", R.drawable.mc_cadence);
		rageFaces.put("flutterfear", R.drawable.mc_flutterfear);
		rageFaces.put("ppboring", R.drawable.mc_ppboring);
		rageFaces.put("rarityyell", R.drawable.mc_rarityyell);
		rageFaces.put("fluttershy", R.drawable.mc_fluttershy);
		rageFaces.put("ajcower", R.drawable.mc_ajcower);
		rageFaces.put("ajsly", R.drawable.mc_ajsly);
		rageFaces.put("eeyup", R.drawable.mc_eeyup);
		rageFaces.put("rdsmile", R.drawable.mc_rdsmile);
		rageFaces.put("fluttersrs", R.drawable.mc_fluttersrs);
		rageFaces.put("raritydress", R.drawable.mc_raritydress);
		rageFaces.put("takealetter", R.drawable.mc_takealetter);
		rageFaces.put("rdwut", R.drawable.mc_rdwut);
		rageFaces.put("ppshrug", R.drawable.mc_ppshrug);
		rageFaces.put("spikenervous", R.drawable.mc_spikenervous);
		rageFaces.put("noooo", R.drawable.mc_noooo);
		rageFaces.put("dj", R.drawable.mc_dj);
		rageFaces.put("fluttershh", R.drawable.mc_fluttershh);
		rageFaces.put("flutteryay", R.drawable.mc_flutteryay);
		rageFaces.put("squintyjack", R.drawable.mc_squintyjack);
		rageFaces.put("spikepushy", R.drawable.mc_spikepushy);
		rageFaces.put("ajugh", R.drawable.mc_ajugh);
		rageFaces.put("raritywut", R.drawable.mc_raritywut);
		rageFaces.put("dumbfabric", R.drawable.mc_dumbfabric);
		rageFaces.put("raritywhy", R.drawable.mc_raritywhy);
		rageFaces.put("trixiesmug", R.drawable.mc_trixiesmug);
		rageFaces.put("flutterwink", R.drawable.mc_flutterwink);
		rageFaces.put("rarityannoyed", R.drawable.mc_rarityannoyed);
		rageFaces.put("soawesome", R.drawable.mc_soawesome);
		rageFaces.put("ajwut", R.drawable.mc_ajwut);
		rageFaces.put("twisquint", R.drawable.mc_twisquint);
		rageFaces.put("raritywhine", R.drawable.mc_raritywhine);
		rageFaces.put("rdcool", R.drawable.mc_rdcool);
		rageFaces.put("abwut", R.drawable.mc_abwut);
		rageFaces.put("manspike", R.drawable.mc_manspike);
		rageFaces.put("cockatrice", R.drawable.mc_cockatrice);
		rageFaces.put("facehoof", R.drawable.mc_facehoof);
		rageFaces.put("rarityjudge", R.drawable.mc_rarityjudge);
		rageFaces.put("rarityprimp", R.drawable.mc_rarityprimp);
		rageFaces.put("twirage", R.drawable.mc_twirage);
		
		// Entries continue after the blank line in the same way. Placement has no effect on
		// lookup, since a HashMap keeps no insertion order.
		rageFaces.put("ppseesyou", R.drawable.mc_ppseesyou);
		rageFaces.put("rdsitting", R.drawable.mc_rdsitting);
		rageFaces.put("rdhappy", R.drawable.mc_rdhappy);
		rageFaces.put("rdannoyed", R.drawable.mc_rdannoyed);
		rageFaces.put("twismug", R.drawable.mc_twismug);
		rageFaces.put("twismile", R.drawable.mc_twismile);
		rageFaces.put("twistare", R.drawable.mc_twistare);
		rageFaces.put("ohhi", R.drawable.mc_ohhi);
		rageFaces.put("party", R.drawable.mc_party);
		rageFaces.put("hahaha", R.drawable.mc_hahaha);
		rageFaces.put("flutterblush", R.drawable.mc_flutterblush);
		rageFaces.put("gross", R.drawable.mc_gross);
		rageFaces.put("derpyhappy", R.drawable.mc_derpyhappy);
		rageFaces.put("ajfrown", R.drawable.mc_ajfrown);
		rageFaces.put("hmmm", R.drawable.mc_hmmm);
		rageFaces.put("joy", R.drawable.mc_joy);
		rageFaces.put("raritysad", R.drawable.mc_raritysad);
		rageFaces.put("fabulous", R.drawable.mc_fabulous);
		rageFaces.put("derp", R.drawable.mc_derp);
		rageFaces.put("louder", R.drawable.mc_louder);
		rageFaces.put("lunasad", R.drawable.mc_lunasad);
		rageFaces.put("derpyshock", R.drawable.mc_derpyshock);
		rageFaces.put("pinkamina", R.drawable.mc_pinkamina);
		rageFaces.put("loveme", R.drawable.mc_loveme);
		rageFaces.put("lunagasp", R.drawable.mc_lunagasp);
		rageFaces.put("scootaloo", R.drawable.mc_scootaloo);
		rageFaces.put("celestia", R.drawable.mc_celestia);
		rageFaces.put("angel", R.drawable.mc_angel);
		rageFaces.put("allmybits", R.drawable.mc_allmybits);
		rageFaces.put("zecora", R.drawable.mc_zecora);
		rageFaces.put("photofinish", R.drawable.mc_photofinish);
		rageFaces.put("fillytgap", R.drawable.mc_fillytgap);
		rageFaces.put("rdhuh", R.drawable.mc_rdhuh);
		rageFaces.put("snails", R.drawable.mc_snails);
		rageFaces.put("lyra", R.drawable.mc_lyra);
		rageFaces.put("bonbon", R.drawable.mc_bonbon);
		rageFaces.put("spitfire", R.drawable.mc_spitfire);
		rageFaces.put("cutealoo", R.drawable.mc_cutealoo);
		rageFaces.put("happyluna", R.drawable.mc_happyluna);
		rageFaces.put("sotrue", R.drawable.mc_sotrue);
		rageFaces.put("wahaha", R.drawable.mc_wahaha);
		rageFaces.put("sbstare", R.drawable.mc_sbstare);
		rageFaces.put("punchdrunk", R.drawable.mc_punchdrunk);
		rageFaces.put("huhhuh", R.drawable.mc_huhhuh);
		rageFaces.put("absmile", R.drawable.mc_absmile);
		rageFaces.put("dealwithit", R.drawable.mc_dealwithit);
		rageFaces.put("nmm", R.drawable.mc_nmm);
		rageFaces.put("whooves", R.drawable.mc_whooves);
		rageFaces.put("rdsalute", R.drawable.mc_rdsalute);
		rageFaces.put("octavia", R.drawable.mc_octavia);
		rageFaces.put("colgate", R.drawable.mc_colgate);
		rageFaces.put("cheerilee", R.drawable.mc_cheerilee);
		rageFaces.put("ajbaffle", R.drawable.mc_ajbaffle);
		rageFaces.put("abhuh", R.drawable.mc_abhuh);
		rageFaces.put("thehorror", R.drawable.mc_thehorror);
		rageFaces.put("twiponder", R.drawable.mc_twiponder);
		rageFaces.put("spikewtf", R.drawable.mc_spikewtf);
		// awwyeah is a separate key with its own drawable, distinct from the awyea and awyeah
		// entries that share mc_awyea.
		rageFaces.put("awwyeah", R.drawable.mc_awwyeah);
		
		// The filled table is returned directly; as long as callers only read from it, its
		// contents stay exactly as built here.
		return rageFaces;
	}
}
