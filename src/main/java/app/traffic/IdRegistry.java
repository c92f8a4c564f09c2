package app.traffic;

import java.util.ArrayList;

/**
 * A lazily created singleton holding three fixed lists of ids.
 */
public class IdRegistry {
	
	private static IdRegistry instance;

	//Array dinamici di interi specifici per ciascun gruppo
	private ArrayList<Integer> groupOneIds;
	private ArrayList<Integer> groupTwoIds;
	private ArrayList<Integer> groupThreeIds;
	
	public static int groupThreeId1 = 11256;
	public static int groupThreeId2 = 11257;
	public static int groupThreeId3 = 11258;
	public static int groupThreeId4 = 11259;
	public static int groupThreeId5 = 11260;
	public static int groupOneId1 = 1031;
	public static int groupOneId2 = 11275;
	public static int groupOneId3 = 24813;
	public static int groupOneId4 = 11235;
	public static int groupOneId5 = 11236;
	public static int groupOneId6 = 11237;
	public static int groupOneId7 = 11238;
	public static int groupOneId8 = 11239;
	public static int groupOneId9 = 24832;
	public static int groupOneId10 = 11240;
	public static int groupOneId11 = 11241;
	public static int groupOneId12 = 11242;
	public static int groupOneId13 = 11243;
	public static int groupOneId14 = 11244;
	public static int groupOneId15 = 11245;
	public static int groupTwoId1 = 11247;
	public static int groupTwoId2 = 11248;
	public static int groupTwoId3 = 11249;
	public static int groupTwoId4 = 11250;
	public static int groupTwoId5 = 11251;
	public static int groupTwoId6 = 11252;
	public static int groupTwoId7 = 11253;
	public static int groupTwoId8 = 11254;
	public static int groupTwoId9 = 11311;
	/**
	 * Declared before groupTwoId10, but in the list it is added after it, as the last entry.
	 */
	public static int groupTwoId11 = 1038;
	public static int groupTwoId10 = 11310;

	protected IdRegistry() {
		groupOneIds = new ArrayList<Integer>();
		groupTwoIds = new ArrayList<Integer>();
		groupThreeIds = new ArrayList<Integer>();
		
		groupOneIds.add(groupOneId1);
		groupOneIds.add(groupOneId2);
		groupOneIds.add(groupOneId3);
		groupOneIds.add(groupOneId4);
		groupOneIds.add(groupOneId5);
		groupOneIds.add(groupOneId6);
		groupOneIds.add(groupOneId7);
		groupOneIds.add(groupOneId8);
		groupOneIds.add(groupOneId9);
		groupOneIds.add(groupOneId10);
		groupOneIds.add(groupOneId11);
		groupOneIds.add(groupOneId12);
		groupOneIds.add(groupOneId13);
		groupOneIds.add(groupOneId14);
		groupOneIds.add(groupOneId15);
		
		groupTwoIds.add(groupTwoId1);
		groupTwoIds.add(groupTwoId2);
		groupTwoIds.add(groupTwoId3);
		groupTwoIds.add(groupTwoId4);
		groupTwoIds.add(groupTwoId5);
		groupTwoIds.add(groupTwoId6);
		groupTwoIds.add(groupTwoId7);
		groupTwoIds.add(groupTwoId8);
		groupTwoIds.add(groupTwoId9);
		groupTwoIds.add(groupTwoId10);
		groupTwoIds.add(groupTwoId11);
		
		groupThreeIds.add(groupThreeId1);
		groupThreeIds.add(groupThreeId2);
		groupThreeIds.add(groupThreeId3);
		groupThreeIds.add(groupThreeId4);
		groupThreeIds.add(groupThreeId5);
	}
	
	/**
	 * The check-then-create is not synchronized, so two threads calling it at the same time could
	 * each build an instance.
	 */
	public static IdRegistry getInstance() {
		if(instance == null)
			instance = new IdRegistry();
		
		return instance;
	}

	/**
	 * The returned list is the internal one, so any change a caller makes is seen by every other
	 * user.
	 */
	public ArrayList<Integer> getGroupOneIds() {
		return groupOneIds;
	}

	public ArrayList<Integer> getGroupTwoIds() {
		return groupTwoIds;
	}

	public ArrayList<Integer> getGroupThreeIds() {
		return groupThreeIds;
	}
}
