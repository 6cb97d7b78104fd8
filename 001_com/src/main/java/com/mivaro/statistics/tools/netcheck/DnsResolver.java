/*
 * Runs CNAME, A and NS lookups for a host with dnsjava and returns their answers as text.
 * Addresses from A records are added to the caller's list. The NS part also lists the addresses of
 * the default resolver's servers. Every failure is turned into an error line, so callers always
 * get a string back.
 */
package com.mivaro.statistics.tools.netcheck;

import java.net.InetAddress;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * DNS解析器
 */
public final class DnsResolver
{

	/**
	 * DNS解析器实例
	 */
	private static DnsResolver instance;

	/**
	 * 单例方法
	 *
	 * @return DnsResolver
	 */
	public static DnsResolver getInstance()
	{
		if (null == instance)
		{
			instance = new DnsResolver();
		}
		return instance;
	}

	/**
	 * DNS检测
	 *
	 * @param hostname
	 *            主机名
	 * @param adds
	 *            解析到的IP地址列表
	 * @return DNS检测结果
	 */
	public static String resolveAll(String hostname, List<InetAddress> adds)
	{
		// Any A record in a lookup's answers is added to adds, so the list may gain addresses from
		// more than one of these calls.
		String cRecord = lookup(hostname, Type.CNAME, adds, false).trim();
		String aRecord = lookup(hostname, Type.A, adds, false).trim();
		String dnsip = lookup(hostname, Type.NS, adds, true).trim();
		// The three sections are joined by newlines in a fixed order: CNAME, then A, then NS
		// together with the server list.
		return cRecord + "\n" + aRecord + "\n" + dnsip;
	}

	/**
	 * 进行dns解析
	 *
	 * @param hostname
	 *            主机名
	 * @param type
	 *            类型
	 * @param adds
	 *            Inet地址列表
	 * @param getNsIp
	 *            是否附加DNS服务器IP
	 * @return 解析的dns
	 */
	private static String lookup(String hostname, int type, List<InetAddress> adds, boolean getNsIp)
	{
		StringBuilder result = new StringBuilder();
		try
		{
			Lookup lookup = new Lookup(hostname, type);
			// No cache, so each check asks the servers afresh.
			lookup.setCache(null);
			lookup.run();
			// A failed lookup adds one line in the form "host TYPE  error: message" in place of
			// its answers.
			if (lookup.getResult() != Lookup.SUCCESSFUL)
			{
				result.append(hostname).append(" ").append(Type.string(type)).append("  error: ")
						.append(lookup.getErrorString()).append("\n");
			}
			else
			{
				Record[] recs = lookup.getAnswers();
				for (Record rec : recs)
				{
					result.append(rec.toString()).append("\n");
					if (rec instanceof ARecord)
					{
						ARecord a = (ARecord) rec;
						adds.add(a.getAddress());
					}
				}
			}

			// Only the NS call asks for this; a default resolver of another class fails the cast
			// and ends up in the Throwable handler as an error line.
			if (getNsIp)
			{
				ExtendedResolver ext = (ExtendedResolver) Lookup.getDefaultResolver();
				Resolver[] dnses = ext.getResolvers();

				result.append("DNS IP:");
				for (Resolver dns : dnses)
				{
					SimpleResolver dnsr = (SimpleResolver) dns;
					result.append('\n').append(dnsr.getAddress().toString());
				}
			}

			return result.toString();
		}
		catch (TextParseException e)
		{
			// Either handler returns only the error line, so records appended before the exception
			// are dropped.
			return hostname + " " + Type.string(type) + "  error: " + e.getMessage();
		}
		catch (Throwable e)
		{
			return hostname + " " + Type.string(type) + "  error: " + e.getMessage();
		}
	}

}
