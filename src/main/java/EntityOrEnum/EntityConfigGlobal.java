/*
 * A global config entry whose name can't be changed from outside, while its value and remark can
 * be edited.
 */
package EntityOrEnum;

/**
 * 全局配置项，如 billCodeRule
 */
public class EntityConfigGlobal {
	/**
	 * Has no setter, so only reflection-based parsing fills it.
	 */
	private String configName;
	private String configValue;
	private String configRemark;

	public String getConfigName() {
		return configName;
	}

	public String getConfigValue() {
		return configValue;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	public String getConfigRemark() {
		return configRemark;
	}

	public void setConfigRemark(String configRemark) {
		this.configRemark = configRemark;
	}
}
