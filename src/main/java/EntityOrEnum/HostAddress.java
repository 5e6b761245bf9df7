/*
 * Host and port pair that can't be changed after construction; toString yields the ip:port text
 * that goes into URLs.
 */
package EntityOrEnum;

/**
 * 主机地址，toString 为 ip:port，直接拼入 URL
 */
public class HostAddress {
	private String _ip;
	private int _port;

	public HostAddress(String ip, int port) {
		_ip = ip;
		_port = port;
	}

	@Override
	public String toString() {
		return _ip + ":" + _port;
	}
}
