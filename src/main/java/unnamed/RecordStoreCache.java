/*
 * Maps cache keys to "C_"-prefixed record stores holding their bytes, and keeps per-group ordered
 * key lists so the oldest entries can be trimmed. store() creates a store for a new key and lists
 * that key in keysByOwner. addEntry and touchEntry list keys in keysByGroup and register their
 * store names, and touchEntry also drops the key from keysByOwner. The lookups and removeData go
 * through keyToStore, and removal also clears the store's PageCacheIndex entries.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreCache
{
	private static final Hashtable keysByGroup = new Hashtable();
	private static final Hashtable keysByOwner = new Hashtable();
	public static final Hashtable storeNames = new Hashtable();
	public static final Hashtable keyToStore = new Hashtable();
	
	/**
	 * count starts at the array length and drops once per successful deletion, so "AC" logs how
	 * many named stores were left. "C_" stores present in storeNames are kept.
	 */
	public static void deleteStores(String[] stores, boolean pause)
	{
		if(stores == null) return;
	
		int count = stores.length;
		MORANGE.instance.console.logLine("BC: "+count);
		for(int i = 0; i < stores.length; i++)
		{
			if(!StringUtils.isEmpty(stores[i])
					&&
					(
							stores[i].startsWith("P_") || 
							(stores[i].startsWith("C_") && 
									!storeNames.containsKey(stores[i])))
			)
			{
				try
				{
					RecordStore.deleteRecordStore(stores[i]);
					count--;
					if(pause)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(Exception e){}
					}
				}
				catch(Exception e)
				{
					MORANGE.instance.console.logLine("ClearCache: "+e);
				}
			}
		}
		MORANGE.instance.console.logLine("AC: "+count);
	}
	
	/**
	 * Duplicates are skipped and new keys are appended, so element 0 of each Vector is the group's
	 * oldest key.
	 */
	private static void addKey(Hashtable target, String group, String key)
	{
		if(!target.containsKey(group))
		{
			target.put(group, new Vector());
		}
		Vector v = ((Vector)target.get(group));
		if(!v.contains(key))
			v.addElement(key);
	}
	
	private static void removeKey(Hashtable target, String group, String key)
	{
		if(target.containsKey(group))
		{
			((Vector)target.get(group)).removeElement(key);
		}
	}
	
	public static synchronized void addEntry(String keyGroup, String key, String store)
	{
		if(StringUtils.isEmpty(key) || StringUtils.isEmpty(keyGroup) || StringUtils.isEmpty(store)) return;
		addKey(keysByGroup, keyGroup, key);
		keyToStore.put(key, store);
		storeNames.put(store, store);
	}
	
	public static synchronized void touchEntry(String keyGroup, String key, String store)
	{
		if(StringUtils.isEmpty(store)) return;
		
		storeNames.put(store, store);
		
		removeKey(keysByOwner, keyGroup, key);
		addKey(keysByGroup, keyGroup, key);
	}
	
	// Deletes the oldest entries until at most 150 remain
	private static synchronized void trimToLimit(Vector v)
	{
		if(v == null) return;
		
		// Example: with 152 keys, the first two are removed along with their stores and index
		// entries, leaving 150.
		while(v.size() > 150)
		{
			String store = (String)keyToStore.remove((String)v.firstElement());
			RecordStoreWrapper rs = RecordStoreWrapper.open(store);
			rs.delete();
			storeNames.remove(store);
			v.removeElementAt(0);
			PageCacheIndex.getInstance().removeEntries(store);
		}
	}
	
	public static synchronized void trimGroup(String group)
	{
		// Each list is capped at 150 on its own, so a group can keep up to 300 keys in total.
		trimToLimit((Vector)keysByOwner.get(group));
		trimToLimit((Vector)keysByGroup.get(group));
	}
	
	public static synchronized String store(String keyGroup, String key, byte[] data)
	{
		if(StringUtils.isEmpty(key) || data == null || data.length == 0) return null;
		
		// A known key reuses its store. A new key is not put into storeNames here, so deleteStores
		// treats its store as unregistered until addEntry or touchEntry runs.
		String store = (String)keyToStore.get(key);
		if(store == null)
		{
			store = "C_"+ArrayUtil.generateId();
			addKey(keysByOwner, keyGroup, key);
			keyToStore.put(key, store);
			
		}

		// The store's contents are replaced with data.
		RecordStoreWrapper.replaceAll(store, data);
		
		MORANGE.instance.console.logLine("S: "+keyGroup+" "+(keysByOwner.get(keyGroup) == null ? -1 : ((Vector)keysByOwner.get(keyGroup)).size())+" "+keyToStore.size()+" "+key+" "+store);
		
		return store;
	}
	
	public static synchronized boolean hasData(String key)
	{
		if(StringUtils.isEmpty(key)) return false;
		
		// Only the mapping is checked. Whether the store can be read is found out in loadData.
		if(StringUtils.isEmpty((String)keyToStore.get(key))) return false;
		
		return true;
	}
	
	public static synchronized byte[] loadData(String key)
	{
		if(StringUtils.isEmpty(key)) return null;
		
		String store = (String)keyToStore.get(key);
		if(store == null)
			return null;
		
		byte[] data = RecordStoreWrapper.readFirstRecord(store);
		// If the store cannot be read, its mapping and store are removed and null is returned.
		if(data == null)
		{
			MORANGE.instance.console.logLine("Invalid Cache. Deleted: "+key+" "+store);
			removeData(key);
		}
		return data;
	}
	
	public static synchronized void removeData(String key)
	{
		if(StringUtils.isEmpty(key)) return;
		
		String store = (String)keyToStore.remove(key);
		if(store != null)
		{
			RecordStoreWrapper rs = RecordStoreWrapper.open(store);
			rs.delete();
			storeNames.remove(store);
			PageCacheIndex.getInstance().removeEntries(store);
		}
		// Only groups "1" and "0" are cleared. Keys listed under any other group name stay listed.
		removeKey(keysByOwner, "1", key);
		removeKey(keysByOwner, "0", key);
		removeKey(keysByGroup, "1", key);
		removeKey(keysByGroup, "0", key);
	}
}
