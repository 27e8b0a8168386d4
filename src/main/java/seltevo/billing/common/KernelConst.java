package seltevo.billing.common;

public class KernelConst {
	
	/*Статусы контрактов*/
	public static final int CONTRACT_STATUS_ACTIVE = 0;
	/**
	 * Codes 0 to 5 are distinct; in-connect is 5, after suspended, not next to active.
	 */
	public static final int CONTRACT_STATUS_IN_DISCONNECT = 1;
	public static final int CONTRACT_STATUS_DISCONNECTED = 2;
	public static final int CONTRACT_STATUS_CLOSED = 3;
	public static final int CONTRACT_STATUS_SUSPENDED = 4;
	public static final int CONTRACT_STATUS_IN_CONNECT = 5;
	
	
	/**
	 * Режим работы директорий, а именно подмодуль работы с адресами, работа идет на уровне списка.
	 * Отличие от адресов в морфологии отдельных полей (склонении) и в комплекных именах всех обьектов,
	 * без приведения к единому полю
	 */
	public static final int DIRECTORY_ADDRESS_CITY_MODE = 5;			// город
	/**
	 * Declaration order differs from value order: city 5, area 6, street 7, quarter 8.
	 */
	public static final int DIRECTORY_ADDRESS_STREET_MODE = 7;    	// полные наименования улиц
	public static final int DIRECTORY_ADDRESS_AREA_MODE = 6; 		// регионы
	public static final int DIRECTORY_ADDRESS_QUARTER_MODE = 8;		// районы	
	
	
	public static final int DIRECTORY_CONTRACT_COMMENT_PATTERN_MODE = 17;
	
	public static final int SUB_MODE_DEPEND_BALANCE = 0;
	public static final int SUB_MODE_INDEPEND_BALANCE = 1;
	
}
