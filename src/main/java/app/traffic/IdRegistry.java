/*
 * Builds three lists of integer ids from the public static fields once per process and gives the
 * same lists to every caller through getInstance. Each list is filled in the constructor by boxing
 * the static values current at that moment. Changing a static field after the instance exists
 * therefore leaves the lists as they were.
 */
package app.traffic;

import java.util.ArrayList;

/**
 * A lazily created singleton holding the junction ids of the Firenze, Livorno and Pisa sections,
 * each list in the order the route selection shows its junctions.
 */
public class IdRegistry {
	
	/**
	 * Null until the first getInstance call.
	 */
	private static IdRegistry instance;

	//Array dinamici di interi specifici per ciascun gruppo
	private ArrayList<Integer> firenzeIds;
	private ArrayList<Integer> livornoIds;
	private ArrayList<Integer> pisaIds;
	
	/**
	 * Public and non-final, so other code can reassign them; only values set before the first
	 * getInstance call reach the lists.
	 */
	public static int pisaId1 = 11256;
	public static int pisaId2 = 11257;
	public static int pisaId3 = 11258;
	public static int pisaId4 = 11259;
	public static int pisaId5 = 11260;
	public static int firenzeId1 = 1031;
	public static int firenzeId2 = 11275;
	public static int firenzeId3 = 24813;
	public static int firenzeId4 = 11235;
	public static int firenzeId5 = 11236;
	public static int firenzeId6 = 11237;
	public static int firenzeId7 = 11238;
	public static int firenzeId8 = 11239;
	public static int firenzeId9 = 24832;
	public static int firenzeId10 = 11240;
	public static int firenzeId11 = 11241;
	public static int firenzeId12 = 11242;
	public static int firenzeId13 = 11243;
	public static int firenzeId14 = 11244;
	public static int firenzeId15 = 11245;
	public static int livornoId1 = 11247;
	public static int livornoId2 = 11248;
	public static int livornoId3 = 11249;
	public static int livornoId4 = 11250;
	public static int livornoId5 = 11251;
	public static int livornoId6 = 11252;
	public static int livornoId7 = 11253;
	public static int livornoId8 = 11254;
	public static int livornoId9 = 11311;
	/**
	 * Declared before livornoId10, but in the list it is added after it, as the last entry.
	 */
	public static int livornoId11 = 1038;
	public static int livornoId10 = 11310;

	/**
	 * Protected so callers go through getInstance; the order of the add calls fixes each list's
	 * order, e.g. getLivornoIds().get(9) is 11310 and get(10) is 1038.
	 */
	protected IdRegistry() {
		firenzeIds = new ArrayList<Integer>();
		livornoIds = new ArrayList<Integer>();
		pisaIds = new ArrayList<Integer>();
		
		firenzeIds.add(firenzeId1);
		firenzeIds.add(firenzeId2);
		firenzeIds.add(firenzeId3);
		firenzeIds.add(firenzeId4);
		firenzeIds.add(firenzeId5);
		firenzeIds.add(firenzeId6);
		firenzeIds.add(firenzeId7);
		firenzeIds.add(firenzeId8);
		firenzeIds.add(firenzeId9);
		firenzeIds.add(firenzeId10);
		firenzeIds.add(firenzeId11);
		firenzeIds.add(firenzeId12);
		firenzeIds.add(firenzeId13);
		firenzeIds.add(firenzeId14);
		firenzeIds.add(firenzeId15);
		
		livornoIds.add(livornoId1);
		livornoIds.add(livornoId2);
		livornoIds.add(livornoId3);
		livornoIds.add(livornoId4);
		livornoIds.add(livornoId5);
		livornoIds.add(livornoId6);
		livornoIds.add(livornoId7);
		livornoIds.add(livornoId8);
		livornoIds.add(livornoId9);
		livornoIds.add(livornoId10);
		livornoIds.add(livornoId11);
		
		pisaIds.add(pisaId1);
		pisaIds.add(pisaId2);
		pisaIds.add(pisaId3);
		pisaIds.add(pisaId4);
		pisaIds.add(pisaId5);
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static IdRegistry getInstance() {
		if(instance == null)
			instance = new IdRegistry();
		
		return instance;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes entries changes what every
	 * later caller sees.
	 */
	public ArrayList<Integer> getFirenzeIds() {
		return firenzeIds;
	}

	public ArrayList<Integer> getLivornoIds() {
		return livornoIds;
	}

	public ArrayList<Integer> getPisaIds() {
		return pisaIds;
	}
}
