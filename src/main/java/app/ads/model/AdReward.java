/*
 * Pairs a reward amount with its currency name. hasCurrency treats null and empty names alike, and
 * toString prints the amount as a double, so 5 shows as 5.0.
 */
package app.ads.model;

public class AdReward {

	public String currency;
	public double amount;

    public AdReward(String currency, double amount)
    {
		this.currency = currency;
		this.amount = amount;
	}

	public double getAmount()
	{
		return amount;
	}

	public String getCurrency()
	{
		return this.currency;
	}

	public boolean hasCurrency()
	{
		return(this.currency != null && this.currency.length() > 0);
	}

	@Override
	public String toString() {
		return "SASReward (" + getAmount() + " " + getCurrency() + ")";
	}

}
