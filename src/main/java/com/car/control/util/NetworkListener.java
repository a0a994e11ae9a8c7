/*
 * start binds a UDP socket on PORT and runs listen on a daemon thread, which parses each datagram
 * into a NetworkDevice and records it under its serial with the time heard. The two maps are
 * written by that thread and read by callers, so every access goes through this object's lock. The
 * getters return copies: every device ever heard, or those heard within a window.
 */
package com.car.control.util;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hears dashcams on the LAN. Each dashcam announces itself with UDP datagrams to PORT, each
 * holding a JSON object {"name", "serial", "model"}. A device is known by its serial; a
 * malformed datagram is skipped.
 */
public class NetworkListener
{
	public static final int PORT = 37320;

	public static class NetworkDevice
	{
		public String name;
		public String serial;
		public String model;
	}

	//serial => device, in the order first heard
	private final Map<String, NetworkDevice> devices = new LinkedHashMap<>();
	//serial => SystemClock.elapsedRealtime() of the last announcement
	private final Map<String, Long> heardTimes = new HashMap<>();
	private DatagramSocket socket;

	/**
	 * Listens on PORT on a daemon thread. Later calls do nothing.
	 */
	public synchronized void start()
	{
		// socket doubles as the started flag.
		if (socket != null)
			return;
		try
		{
			socket = new DatagramSocket(PORT);
		}
		catch (SocketException e)
		{
			// A failed bind leaves socket null, so a later start tries again.
			Log.e("NetworkListener", "cannot listen on port " + PORT, e);
			return;
		}
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				listen();
			}
		}, "NetworkListener");
		// Daemon, so the endless loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void listen()
	{
		// receive drops bytes past 2048, so only the first 2048 bytes of an announcement are
		// parsed.
		byte[] buffer = new byte[2048];
		while (true)
		{
			// A fresh packet per loop, so its length starts at the full buffer each time.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try
			{
				socket.receive(packet);
				JSONObject json = new JSONObject(new String(packet.getData(), 0,
						packet.getLength(), StandardCharsets.UTF_8));
				NetworkDevice device = new NetworkDevice();
				// getString throws JSONException for a missing key, so a datagram without serial
				// never reaches heard.
				device.name = json.getString("name");
				device.serial = json.getString("serial");
				device.model = json.getString("model");
				heard(device);
			}
			catch (JSONException e)
			{
				Log.w("NetworkListener", "malformed announcement skipped", e);
			}
			catch (IOException e)
			{
				Log.e("NetworkListener", "listening stopped", e);
				return;
			}
		}
	}

	private synchronized void heard(NetworkDevice device)
	{
		// Replacing an entry keeps the serial's first-heard position in the LinkedHashMap.
		devices.put(device.serial, device);
		heardTimes.put(device.serial, SystemClock.elapsedRealtime());
	}

	public synchronized List<NetworkDevice> getDevices()
	{
		return new ArrayList<>(devices.values());
	}

	/**
	 * The devices whose last announcement came within the given milliseconds.
	 */
	public synchronized List<NetworkDevice> getDevicesHeardWithin(long millis)
	{
		long now = SystemClock.elapsedRealtime();
		List<NetworkDevice> list = new ArrayList<>();
		for (NetworkDevice device : devices.values())
		{
			// Heard at 10000 ms and checked at 14000 with 5000, the gap 4000 keeps it; at 16000
			// the gap 6000 drops it.
			if (now - heardTimes.get(device.serial) <= millis)
				list.add(device);
		}
		return list;
	}
}
