/*
 * Accepts a file whose path ends with any given suffix, compared from the last character backward
 * and ignoring letter case. An empty suffix matches every path.
 */
package app.media;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFileFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		char []path=pathname.getPath().toCharArray();
		for(char [] s: suffixes)
		{
			if(s.length<= path.length)
			{
				boolean flag=true;
				for(int i=0;i<s.length;i++)
				{
					char c1,c2;
					c1=path[path.length-1-i];
					c2=s[s.length-1-i];
					// case-insensitive comparison of ASCII letters
					if((c1|0x20)!=(c2|0x20))
					{
						flag=false;
						break;
					}
				}
				if(flag)
				{
					return true;
				}
			}
		}
		return false;
	}
	private char[][] suffixes;
	public ExtensionFileFilter(String[] exts) {
		suffixes=new char[exts.length][];
		// Suffixes are stored in reverse order of exts; this only changes which one is tried
		// first, not the result.
		int i=exts.length-1;
		for(String s: exts)
			suffixes[i--]=s.toCharArray();
	}
}
