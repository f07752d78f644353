package com.galratec.arithmetic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Serializable record of one contact. A Bitmap cannot be serialized, so the photo is kept as PNG
 * bytes and decoded again on the first getPhoto after a restore.
 */
public class ContactData implements Serializable{
	private static final long serialVersionUID = 1L;
	int contactId;
	String name;
	String number;
	String email;
	byte[] photoBytes;
	transient Bitmap photo;
	
	public ContactData(int contactId, String name, String number, String email, Bitmap photo){
		this.contactId = contactId;
		this.name = name;
		this.number = number;
		this.email = email;
		this.photo = photo;
		if(photo != null){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
			photoBytes = stream.toByteArray();
		}
	}
	
	public String getName(){return name;}
	public String getNumber(){return number;}
	public String getEmail(){return email;}
	public Bitmap getPhoto(){
		if(photo == null && photoBytes != null)
			photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
		return photo;
	}
}
