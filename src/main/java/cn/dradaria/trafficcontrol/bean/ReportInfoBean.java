/*
 * Holds one report record: an app id, a start time, a data id, a string value with its size, and
 * slice, position, sequence and send-status integers. The record crosses Parcel boundaries. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must change together.
 */
package cn.dradaria.trafficcontrol.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportInfoBean implements Parcelable{
	private long mId;            
	private String mAppId;       
	private long mStartTime;        
	private String mBigDataId;       
	private String mValue;           
	private int mSlice;        
	private int mSlicePos;      
	private int mSeqNumber;     
	private int mSendStatus;
	private int mValueSize;
	
	/**
	 * Gives every numeric field zero and every string null, so an empty bean is valid for
	 * parceling.
	 */
	public ReportInfoBean(){
		mId = 0;
		mAppId = null;
		mStartTime = 0;
		mBigDataId = null;
		mValue = null;
		mSlice = 0;
		mSlicePos = 0;
		mSeqNumber = 0;
		mSendStatus = 0;
		mValueSize = 0;
		
	}
	/**
	 * Reads long, string, long, string, string, then five ints; reading one field out of order
	 * would shift every later field to the wrong value.
	 */
	public ReportInfoBean(Parcel source){
		mId = source.readLong();
	
		// Parcel keeps a null written by writeString, so a bean written with null strings reads
		// back with null strings.
		mAppId = source.readString();
		
		mStartTime = source.readLong();
		
		
		mBigDataId = source.readString();
		
		
		mValue = source.readString();
		
		
		mSlice = source.readInt();
		
		
		mSlicePos = source.readInt();
		
		
		mSeqNumber = source.readInt();
		

		mSendStatus = source.readInt();
		

		mValueSize = source.readInt();
	}
	
	
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		this.mId = id;
	}
	public String getAppId() {
		return mAppId;
	}
	public void setAppId(String appId) {
		this.mAppId = appId;
	}
	public long getStartTime() {
		return mStartTime;
	}
	public void setStartTime(long startTime) {
		this.mStartTime = startTime;
	}
	public String getBigDataId() {
		return mBigDataId;
	}
	public void setBigDataId(String bigDataId) {
		this.mBigDataId = bigDataId;
	}
	public String getValue() {
		return mValue;
	}
	public void setValue(String value) {
		this.mValue = value;
	}
	public int getSlice() {
		return mSlice;
	}
	public void setSlice(int slice) {
		this.mSlice = slice;
	}
	public int getSlicePos() {
		return mSlicePos;
	}
	public void setSlicePos(int slicePos) {
		this.mSlicePos = slicePos;
	}
	public int getSeqNumber() {
		return mSeqNumber;
	}
	public void setSeqNumber(int seqNumber) {
		this.mSeqNumber = seqNumber;
	}
	public int getSendStatus() {
		return mSendStatus;
	}
	public void setSendStatus(int sendStatus) {
		this.mSendStatus = sendStatus;
	}
	public int getValueSize() {
		return mValueSize;
	}
	public void setValueSize(int valueSize) {
		this.mValueSize = valueSize;
	}
	/**
	 * Parcelable requires this CREATOR; createFromParcel delegates to the Parcel constructor, and
	 * newArray makes typed arrays for unparceling lists.
	 */
	public static final Creator<ReportInfoBean> CREATOR = new Creator<ReportInfoBean>() {
		public ReportInfoBean createFromParcel(Parcel source) {
			return new ReportInfoBean(source);
		}
		public ReportInfoBean[] newArray(int size) {
			return new ReportInfoBean[size];
		}
	};

	/**
	 * Returns 0 because the bean holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order defines the wire layout that the Parcel constructor must mirror.
		dest.writeLong(mId);
		dest.writeString(mAppId);
		dest.writeLong(mStartTime);
		dest.writeString(mBigDataId);
		dest.writeString(mValue);
		dest.writeInt(mSlice);
		dest.writeInt(mSlicePos);
		dest.writeInt(mSeqNumber);
		dest.writeInt(mSendStatus);
		dest.writeInt(mValueSize);
	}
	
	@Override 
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("ReportInfo(");
		sb.append("AppId=").append(mAppId).append(",");
		sb.append("mStartTime=").append(mStartTime).append(",");
		sb.append("mBigDataId=").append(mBigDataId).append(",");
		sb.append("mValue=").append(mValue).append(",");
		sb.append("mSlice=").append(mSlice).append(",");
		sb.append("mSlicePos=").append(mSlicePos).append(",");
		sb.append("mSeqNumber=").append(mSeqNumber).append(",");
		sb.append("mSendStatus=").append(mSendStatus).append(",");
		sb.append("mValueSize=").append(mValueSize);
		sb.append("   )");
		return sb.toString();
	}

}
