package com.galratec.guess;

/**
 * Scoring works per answer position. A counts exact-position matches. B counts answer digits found
 * elsewhere in the guess. For example, answer 1234 and guess 1325 give 1A2B.
 */
public class GameGuessNumber {
	private boolean isWin;
	private int[] numbers;
	private String resultMsg;
	private int[] userNumbers;
	private int numRange = 9; 
	private int numLength = 4;
	
	public GameGuessNumber(){
		newNumQuestion();
	}
	/**
	 * set the range and length of the number for the question
	 * @param numRange set the range 
	 * @param numLength set the length of question number
	 */
	public GameGuessNumber(int numRange, int numLength){
		// Both values are raised to at least 4. The digits drawn are 0..numRange. If numLength is
		// greater than numRange+1, picks wrap around and digits repeat.
		this.numRange = numRange < 4 ? 4 : numRange; 
		this.numLength = numLength < 4 ? 4 : numLength;
		newNumQuestion();
	}
	/**
	 * generate a new number question
	 */
	public void newNumQuestion(){
		setLoseOrWin(false);
		
		int range = numRange;
		int len = numLength;
		
		// init the array
		int[] copy = new int[range + 1];
		for(int i = 0; i < copy.length; i++){
			copy[i] = i;
		}
		
		// shuffle the array randomly
		for(int i = 0; i < copy.length; i++){
			// Random pair swaps, one per element; a pair may be the same index.
			int a = (int)(Math.random()*copy.length); 
			int b = (int)(Math.random()*copy.length);
			int tmp = copy[a];
			copy[a] = copy[b];
			copy[b] = tmp;
		}
		
		int[] picks = new int[len];
		// Takes numLength consecutive entries of the shuffled array from a random start, wrapping
		// to index 0 at the end.
		int i = (int)(Math.random()*copy.length);	//选个起始号码
		for(int n = 0; n < picks.length; n++){
			picks[n] = copy[i];
			if(i + 1 == copy.length){
				i = 0;
			}else{
				i++;
			}
		}
		
		setAnswer(picks);
	}
	
	public int[] getAnswer(){
		return numbers;
	}
	public void setAnswer(int[] numbers){
		this.numbers = numbers;
	}
	/**
	 * @param numRange set the range, minimum is 4. i.e. numRange=4 means range 
	 * is 0 ~ 4
	 * @param numLength
	 */
	public void setNumQuestionRule(int numRange, int numLength){
		this.numRange = numRange < 4 ? 4 : numRange; 
		this.numLength = numLength < 4 ? 4 : numLength;
	}
	public void setUserInputNum(String number){
		// eliminate the spaces then transfer to int array
		char a[] = number.trim().replaceAll(" ", "").toCharArray();
		int[] ints = new int[a.length];
		int i;
		for(i=0; i < ints.length; i++){
			ints[i] = Integer.parseInt(a[i]+"");
		}
		
		setUserNumbers(ints);
	}
	// store user's input number
	private void setUserNumbers(int[] numbers) {
		userNumbers = numbers;
	}
	/**
	 * get what the result message
	 */
	public void checkUserInput(){
		
		// With no guess or answer, resultMsg and isWin stay as they were.
		if(userNumbers == null || numbers == null){
			return;
		}
		
		int A = 0;
		int B = 0;
		
		int[] ori = numbers;
		int[] ue = userNumbers;
		// A length mismatch sets message code 1 and leaves isWin unchanged.
		if(ori.length != ue.length){
			setResultMsg(1, 0, 0);
			return;
		}
		for(int i=0;i<ori.length;i++){

			int[] ab = {0, 0};
			for(int k=0;k<ue.length;k++){
				if((ori[i] == ue[k]) && (i == k)){
					ab[0]++ ;
				}else if(ori[i] == ue[k]){
					ab[1]++ ;
				}
				// Decided after the whole guess is scanned, so each answer digit adds at most one
				// to A or B, with A taking precedence.
				if(k == ue.length-1){
					if(ab[0] > 0){
						A++;
					}else if(ab[1] > 0){
						B++;
					}
				}
			}
		}
		setResultMsg(2,A, B);
		if(A == ori.length){
			setLoseOrWin(true);
		}else{
			setLoseOrWin(false);
		}
	}
	/**
	 * get the result
	 * @return the result of check answer
	 */
	public String getResultMsg(){
		if(resultMsg == null){
			return "error: resultMsg is null";
		}else{
			return resultMsg;
		}
	}
	// set the result message by code; code 2 gives xAyB
	private void setResultMsg(int i,int A,int B) {
		// Code 2 formats the counts; the other codes select fixed messages.
		switch(i){
		case 0:
			resultMsg = "\ufffd\u01a6r\ufffd\ufffd\ufffd\ufffd";
			break;
		case 1:
			resultMsg = "\ufffd\u01a6r\ufffd\u01b6q\ufffd\ufffd\ufffd\u0166X";
			break;
		case 2:
			resultMsg = A+"A"+B+"B";
			break;
		default:
			resultMsg = "\ufffd\ufffdL\ufffd\ufffd\ufffd~";
			break;
		}
	}
	/**
	 * check the that guess win or lose, the method wouldn't change the isWin if user 
	 * doesn't call setUserInputNum() && checkUserInput()
	 * @return true if the user is win
	 */
	public boolean isWin(){
		return isWin;
	}
	private void setLoseOrWin(boolean isWin){
		this.isWin = isWin;
	}
}
