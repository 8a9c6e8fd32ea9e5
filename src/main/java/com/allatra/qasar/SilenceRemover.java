/*
 * Drops silent stretches from a PCM signal, treating its first 200 ms as background noise. The
 * constructor fixes one-millisecond frames and the size of the noise window. getCleanAudio marks
 * each sample whose distance from the noise mean exceeds a tenth of the noise deviation. It keeps
 * the frames in which marked samples are the majority and copies those frames out in order.
 */
package com.allatra.qasar;

public class SilenceRemover {
private int samplingRate;
private short[] silenceRemovedSignal;
private short[] originalSignal;
private int samplePerFrame;
private int firstSamples;

public SilenceRemover(short[] originalSignal,int samplingRate){
	this.originalSignal=originalSignal;
	this.samplingRate=samplingRate;
	// At 8000 Hz a frame is 8 samples, and the noise window is 1600 samples, or the whole signal
	// if that is shorter.
	samplePerFrame=this.samplingRate/1000;
	firstSamples=Math.min(samplePerFrame*200, originalSignal.length);
	
	
}
public short[] getCleanAudio(){
	short[] voiced=new short[originalSignal.length];
	float sum=0;

	int i=0;
	double mean;
	for (i=0; i<firstSamples; i++){
		sum=sum+(float)originalSignal[i];
		
	}

	mean=sum/firstSamples;
	
	sum=0;
	for (i=0; i<firstSamples; i++){
		sum=(float)(sum+Math.pow((originalSignal[i]-mean), 2));
	}

	double sd=Math.sqrt(sum/firstSamples);
	System.out.println("sd1 = "+sd);

	for(i=0; i<originalSignal.length; i++){
					
		if(Math.abs((originalSignal[i]-mean)/sd)>.1){
			voiced[i]=1;
		}else{
			voiced[i]=0;
			
		}
	}
	
	int count_voiced,count_unvoiced;
	int j,n=1,usefulFramesCount=1;
	int[] voicedFrame=new int[originalSignal.length/samplePerFrame];
	int loopCount=originalSignal.length-(originalSignal.length%(samplePerFrame));
	for(i=0,count_voiced=0,count_unvoiced=0; i<loopCount;i+=samplePerFrame,count_voiced=0,count_unvoiced=0){
		for(j=i;j<(samplePerFrame+i);j++){
			if(voiced[j]==1){
				count_voiced++;
			}else{
				count_unvoiced++;
			}
			
		}
		// Ties count as silence: 4 voiced samples out of 8 drop the frame, while 5 keep it.
		if(count_voiced>count_unvoiced){
			usefulFramesCount++;
			voicedFrame[n-1]=1;
			n++;
		}else{
			voicedFrame[n-1]=0;
			n++;
		}
		
	}

	n--;

	silenceRemovedSignal=new short[samplePerFrame*usefulFramesCount];
	int k=0;
	for(i=0;i<n;i++){
		if(voicedFrame[i]==1){
			for(j=i*samplePerFrame;j<((i*samplePerFrame)+samplePerFrame);j++){
				silenceRemovedSignal[k++]=originalSignal[j];
			}
		}
	}
	
	return silenceRemovedSignal;
}
}
