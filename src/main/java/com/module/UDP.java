package com.module;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A datagram socket on a local port with a receive thread. A datagram of exactly 8 bytes is a bare
 * header and is reported as onEvent with its opcode, byte 7.
 */
public class UDP {
	private static final int HEADER_SIZE = 8;
	private final int mPort;
	private DatagramSocket mSocket;
	private OnUdpReceiveListener mListener;

	public UDP(Context context, int port) {
		mPort = port;
	}

	public void setUDPListener(OnUdpReceiveListener listener) {
		mListener = listener;
	}

	public void create() {
		try {
			mSocket = new DatagramSocket(mPort);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void startReceive() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[65536];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				// close() makes receive throw, which ends the loop.
				while (!mSocket.isClosed()) {
					try {
						packet.setLength(buf.length);
						mSocket.receive(packet);
					} catch (IOException e) {
						break;
					}
					if (mListener == null) {
						continue;
					}
					if (packet.getLength() == HEADER_SIZE) {
						mListener.onEvent(buf[7] & 0xFF);
					} else {
						mListener.onReceive(Arrays.copyOf(buf, packet.getLength()));
					}
				}
			}
		});
		thread.setName("UdpReceive");
		thread.start();
	}

	public void send(String host, int port, byte[] data) throws IOException {
		mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public void close() {
		mSocket.close();
	}

	public interface OnUdpReceiveListener {
		void onReceive(byte[] data);

		void onEvent(int event);
	}
}
