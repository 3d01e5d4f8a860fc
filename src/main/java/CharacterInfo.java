/**
 * 角色信息类，用于获取和管理角色的基本信息
 */
public class CharacterInfo
{
	/**
	 * 获取角色名字
	 * @param roleID 角色ID
	 * @return 角色名字
	 */
	static String getName(int roleID) {
		// The lookups are instance methods, so each call makes a short-lived CharacterData.
		CharacterData dataHelper = new CharacterData();
		String name = dataHelper.getName(roleID);
		dataHelper = null;
		return name;
	}
	
	/**
	 * 获取角色资料文本
	 * @param roleID 角色ID
	 * @return 资料文本
	 */
	static String getProfileText(int roleID) {
		CharacterData dataHelper = new CharacterData();
		String profile = dataHelper.getProfileText(roleID);
		dataHelper = null;
		return profile;
	}
	
	/**
	 * 获取角色持续时间
	 * @param code 代码
	 * @return 持续时间
	 */
	static int getDuration(int code) {
		// Codes 1 to 5 map to 11, 15, 14, 13 and 12. Any other code, 0 included, gives 10.
		switch (code) {
		case 1:
			return 11;
		case 2:
			return 15;
		case 3:
			return 14;
		case 4:
			return 13;
		case 5:
			return 12;
		}
		return 10;
	}
	
	/**
	 * 获取角色头像路径
	 * @param roleID 角色ID
	 * @return 头像路径
	 */
	static String getHeadPath(int roleID) {
		CharacterData dataHelper = new CharacterData();
		String avatarPath = dataHelper.getHeadPath(roleID);
		dataHelper = null;
		return avatarPath;
	}
}
