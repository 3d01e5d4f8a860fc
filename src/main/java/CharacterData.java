/**
 * 角色数据类，用于存储和获取角色的基本信息
 */
public class CharacterData
{
	/**
	 * 获取角色头像路径
	 * @param roleId 角色ID
	 * @return 头像路径
	 */
	String getHeadPath(int roleId)
	{
		String str = "";
		
		// Ids 0 to 4 each have their own image; any other id, negative ones included, gets the
		// default path.
		switch (roleId) {
		case 0:
			str = "/head/xiaoling.png";
			break;
		case 1:
			str = "/head/lingyin.png";
			break;
		case 2:
			str = "/head/zhima.png";
			break;
		case 3:
			str = "/head/xuenai.png";
			break;
		case 4:
			str = "/head/ling.png";
			break;
		default:
			str = "/head/qianying.png";
		}
		
		return str;
	}
	
	/**
	 * 获取角色资料文本
	 * @param roleId 角色ID
	 * @return 资料文本
	 */
	String getProfileText(int roleId) {
		String str = "";
		// Same id order as getHeadPath; each text joins a name and a height with '&', and unknown
		// ids get the default.
		switch (roleId) {
		case 0:
			str = "姓名：小彤&身高：163cm";
			break;
		case 1:
			str = "姓名：凌音&身高：158cm";
			break;
		case 2:
			str = "姓名：怡香&身高：165cm";
			break;
		case 3:
			str = "姓名：雪美&身高：150cm";
			break;
		case 4:
			str = "姓名：瑶&身高：168cm";
			break;
		default:
			str = "姓名：千影&身高：165cm";
		}
		
		return str;
	}

	/**
	 * 获取角色名字
	 * @param roleId 角色ID
	 * @return 角色名字
	 */
	String getName(int roleId) {
		String str = "";
		// Same id order as both lookups above, so one id selects a matching image, profile and
		// name.
		switch (roleId) {
		case 0:
			str = "小彤";
			break;
		case 1:
			str = "凌音";
			break;
		case 2:
			str = "怡香";
			break;
		case 3:
			str = "雪美";
			break;
		case 4:
			str = "瑶";
			break;
		default:
			str = "千影";
		}
		
		return str;
	}
}
