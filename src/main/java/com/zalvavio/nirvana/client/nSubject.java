/*
 * Wraps a security subject held in myMapper, passing host, user, name and string calls through to
 * it. Equality and hashing use only the name.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fCredential;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

public class nSubject{
	
	protected fSubject myMapper;
	public nSubject(){}
	public nSubject(String name)
	{
		myMapper = new fSubject(name);
	}
	public nSubject(fAclGroup group)
	{
		// The assignment compiles because fAclGroup is a subtype of fSubject.
		myMapper = group;
	}
	
	/**
	 * Returns the host of this nSubject
	 * @return the host
	 */
	public String getHost(){
		return myMapper.getHost();
	}
	
	/**
	 * Returns the user of this nSubject
	 * @return the user
	 */
	public String getUser(){
		return myMapper.getUser();
	}
	
	@Override
	public String toString()
	{
		return myMapper.toString();
	}
	
	public nSubject(fSubject subject)
	{
		myMapper = subject;
	}
	protected nSubject(fPrincipal principal)
	{
		// Builds a subject whose only principal is the given one, with two empty credential
		// vectors.
		Vector principals = new Vector<>();
		principals.add(principal);
		myMapper = new fSubject(principals,new Vector<fCredential>(),new Vector<fCredential>());
	}
	public fSubject getSubject() {
		return myMapper;
	}
	
	/**
	 * Gets the name of the nSubject
	 * @return The name of the nSubject
	 */
	public String getName(){
		return myMapper.getName();
	}
	@Override
	public boolean equals(final Object obj) {
	    
	    if (obj == this) {
	      return true;
	    }
	    if (!(obj instanceof nSubject)) {
	      return false;
	    }
	    final nSubject other = (nSubject) obj;
	    // Asking the other object as well lets a subclass refuse equality, so a.equals(b) and
	    // b.equals(a) agree.
	    if (!other.canEqual((Object) this)) {
	      return false;
	    }
	    // Two subjects with null names are equal. Otherwise the names are compared with
	    // String.equals.
	    if (getName() == null) {
	      if (other.getName() == null) {
	        return true;
	      } else {
	        return false;
	      }
	    }
	    if ( getName().equals( other.getName() ) ) {
	      return true;
	    } else {
	      return false;
	    }
	  }

	  public boolean canEqual(final Object other) {
	    return other instanceof nSubject;
	  }

	  
	  @Override
	  public int hashCode() {
	    // Matches equals: equal names give equal hashes, and a null name hashes to 0.
	    return getName() == null ? 0 : getName().hashCode();
	  }
}
