package cog.support.services.thread;

/**
 * 局部描述：  1 ： 于  BackgroundThreadService 配合使用；
 *            2 ：   BackgroundThreadService 可以启动与注册多个实现 IThreadService 接口的类，如果需要启动几乎运行的实例就在这里配置；
 *            3 ：   maxRunCount 方法指定启动实例数量；
 *            4 ：   work 方法指定需要循环处理的业务；
 *            5 ：   这里只提供实现处理，不负责启动;请查看 BackgroundThreadService.addThreadServices
 */
public interface IThreadService {

	/** 运行处理 */
	void work() throws Exception;
	
	/** 服务名称 */
	String workName();
	/**
	 * Setter overloads; BackgroundThreadService and ThreadWork call only the no-argument forms.
	 */
	void workName(String name);

	/** 最大处理器数量 */
	int maxRunCount();
	void maxRunCount(int count);
	
}
