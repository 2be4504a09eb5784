/*
 * STAND-IN, part of the replacement leasing back end (see LeasingBackend): its in-memory state, seeded from
 * seed.xml, and the rules it computes from that data: unit prices by lease term and move-in window, the fees
 * due and paid, and the screening bureau stand-in (a household's income against the rent).
 */
package leasingbackend;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Store
{
	/** A prospect: an applicant or an occupant. Application fields are kept under the kiosk's form-field names. */
	static final class Person
	{
		int mId;
		String mCode, mPropertyCode, mRelationship = "Prospect", mDecision = "";
		boolean mScreened;
		String mSignature = "", mInitials = "";
		final Map<String, String> mFields = new HashMap<String, String>();
		final List<Map<String, String>> mPets = new ArrayList<Map<String, String>>(), mVehicles = new ArrayList<Map<String, String>>();
		Household mHousehold;
		Account mAccount;

		String field(String key)
		{
			return mFields.getOrDefault(key, "");
		}

		String name()
		{
			return (field("firstName") + " " + field("lastName")).trim();
		}
	}

	/** A guest card: the main applicant, the occupants, the chosen unit and items, payments, screening, lease. */
	static final class Household
	{
		Person mMain;
		final List<Person> mOccupants = new ArrayList<Person>();
		String mUnitCode = "", mAgent = "", mSource = "";
		LocalDate mMoveIn;
		int mLeaseTerm;
		double mQuotedRent;
		final Map<String, Integer> mItemQuantities = new LinkedHashMap<String, Integer>();
		final Map<String, List<String>> mItems = new LinkedHashMap<String, List<String>>();
		final Map<String, Payment> mPaidFees = new HashMap<String, Payment>();
		boolean mApproved, mLeaseSaved;

		List<Person> people()
		{
			List<Person> people = new ArrayList<Person>();
			people.add(mMain);
			people.addAll(mOccupants);
			return people;
		}
	}

	static final class Account
	{
		int mId;
		String mEmail, mPassword, mQuestion, mAnswer;
		Person mPerson;
	}

	static final class Payment
	{
		String mType;
		long mConfirmation;
		LocalDateTime mDate = LocalDateTime.now();
	}

	/** A result of the card-processor stand-in, reported back by the kiosk (often twice). */
	static final class CardPayment
	{
		int mId;
		Household mHousehold;
		boolean mApproved, mApplied;
		long mConfirmation;
	}

	static final class Fee
	{
		String mKey, mDescription, mPaymentType;
		double mAmount;
		Payment mPaid;
	}

	final Element mRoot;
	final LocalDate mToday = LocalDate.now();
	final Map<String, Person> mPeople = new LinkedHashMap<String, Person>();
	final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	final Map<Integer, CardPayment> mCardPayments = new HashMap<Integer, CardPayment>();
	final Map<String, String> mImageColors = new HashMap<String, String>();
	final List<String> mOutbox = new ArrayList<String>();
	volatile boolean mCardApproved;
	/** A property that charges no application fees (set by a test through LeasingBackend.setFeesWaived). */
	volatile boolean mFeesWaived;
	int mNextId = 101;
	long mNextConfirmation = 5000001;

	Store() throws Exception
	{
		InputStream in = Store.class.getResourceAsStream("seed.xml");
		if (in == null)
		{
			in = new FileInputStream("stubs/webservice/leasingbackend/seed.xml");
		}
		try (InputStream seed = in)
		{
			mRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
		}
		for (String tag : new String[] { "image", "sitemap" })
		{
			for (int i = 0; i < mRoot.getElementsByTagName(tag).getLength(); i++)
			{
				Element image = (Element) mRoot.getElementsByTagName(tag).item(i);
				mImageColors.put(image.getAttribute("name"), image.getAttribute("color"));
			}
		}
		for (Element guest : kids(mRoot, "guest"))
		{
			Person person = newProspect(guest.getAttribute("propertyCode"));
			for (String key : new String[] { "firstName", "lastName", "phone", "email" })
			{
				person.mFields.put(key, guest.getAttribute(key));
			}
			newAccount(person, guest.getAttribute("email"), guest.getAttribute("password"), guest.getAttribute("question"), guest.getAttribute("answer"));
		}
	}

	// ---- seed data ----

	static List<Element> kids(Element parent, String tag)
	{
		List<Element> kids = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
			{
				kids.add((Element) n);
			}
		}
		return kids;
	}

	static Element find(Element parent, String tag, String code)
	{
		for (Element e : kids(parent, tag))
		{
			if (e.getAttribute("code").equalsIgnoreCase(code))
			{
				return e;
			}
		}
		return null;
	}

	static double num(Element e, String attribute)
	{
		return e.getAttribute(attribute).isEmpty() ? 0 : Double.parseDouble(e.getAttribute(attribute));
	}

	Element property(String code)
	{
		return find(mRoot, "property", code);
	}

	Element first(String tag)
	{
		return kids(mRoot, tag).get(0);
	}

	LocalDate day(Element unit, String attribute)
	{
		return mToday.plusDays((long) num(unit, attribute));
	}

	// ---- prospects and accounts ----

	Person newProspect(String propertyCode)
	{
		Person person = new Person();
		person.mId = mNextId++;
		person.mCode = String.format(Locale.US, "p%07d", person.mId);
		person.mPropertyCode = propertyCode;
		person.mHousehold = new Household();
		person.mHousehold.mMain = person;
		mPeople.put(person.mCode.toLowerCase(Locale.US), person);
		return person;
	}

	Account newAccount(Person person, String email, String password, String question, String answer)
	{
		Account account = new Account();
		account.mId = mNextId++;
		account.mEmail = email;
		account.mPassword = password;
		account.mQuestion = question;
		account.mAnswer = answer;
		account.mPerson = person;
		person.mAccount = account;
		mAccounts.put(email.toLowerCase(Locale.US), account);
		return account;
	}

	void mail(String to, String subject, String body)
	{
		mOutbox.add("To: " + to + "\nSubject: " + subject + "\n\n" + body);
	}

	// ---- prices: market rent + lease-term adjustment + move-in-window adjustment ----

	/** One row of a unit's rent matrix: a lease term and an inclusive move-in window. */
	static final class Price
	{
		int mTerm;
		LocalDate mStart, mEnd;
		double mRent;
	}

	List<Price> prices(Element property, Element unit)
	{
		List<Price> prices = new ArrayList<Price>();
		LocalDate start = day(unit, "readyDay").isAfter(mToday) ? day(unit, "readyDay") : mToday;
		for (Element window : kids(property, "moveInWindow"))
		{
			LocalDate end = start.plusDays((long) num(window, "days") - 1);
			for (Element term : kids(property, "leaseTerm"))
			{
				Price price = new Price();
				price.mTerm = (int) num(term, "months");
				price.mStart = start;
				price.mEnd = end;
				price.mRent = num(unit, "marketRent") + num(term, "adjust") + num(window, "adjust");
				prices.add(price);
			}
			start = end.plusDays(1);
		}
		return prices;
	}

	/** The rent for a term and move-in date, or null when the unit is not offered then. */
	Double price(Element property, Element unit, int term, LocalDate moveIn)
	{
		for (Price price : prices(property, unit))
		{
			if (price.mTerm == term && moveIn != null && !moveIn.isBefore(price.mStart) && !moveIn.isAfter(price.mEnd))
			{
				return price.mRent;
			}
		}
		return null;
	}

	// ---- fees: per person, per household, and a convenience fee per payment type ----

	List<Fee> fees(Household household)
	{
		List<Fee> fees = new ArrayList<Fee>();
		if (mFeesWaived)
		{
			return fees;
		}
		for (Element seedFee : kids(property(household.mMain.mPropertyCode), "fee"))
		{
			Map<String, String> keys = new LinkedHashMap<String, String>(); // payment key -> description shown
			String description = seedFee.getAttribute("description");
			if (seedFee.getAttribute("per").equals("person"))
			{
				for (Person person : household.people())
				{
					keys.put(description + " " + person.mCode, description + " - " + person.name());
				}
			}
			else if (seedFee.getAttribute("paymentType").isEmpty() || household.mPaidFees.isEmpty()
					|| household.mPaidFees.containsKey(description))
			{
				// once something is paid, only the convenience fee of the way it was paid is listed
				keys.put(description, description);
			}
			for (String key : keys.keySet())
			{
				Fee fee = new Fee();
				fee.mKey = key;
				fee.mDescription = keys.get(key);
				fee.mAmount = num(seedFee, "amount");
				fee.mPaymentType = seedFee.getAttribute("paymentType");
				fee.mPaid = household.mPaidFees.get(key);
				fees.add(fee);
			}
		}
		return fees;
	}

	/** What is still due when paying by paymentType ("" counts the fees due whichever way one pays). */
	double due(Household household, String paymentType)
	{
		double due = 0;
		for (Fee fee : fees(household))
		{
			if (fee.mPaid == null && (fee.mPaymentType.isEmpty() || fee.mPaymentType.equals(paymentType)))
			{
				due += fee.mAmount;
			}
		}
		return due;
	}

	Payment pay(Household household, String paymentType)
	{
		Payment payment = new Payment();
		payment.mType = paymentType;
		payment.mConfirmation = mNextConfirmation++;
		for (Fee fee : fees(household))
		{
			if (fee.mPaid == null && (fee.mPaymentType.isEmpty() || fee.mPaymentType.equals(paymentType)))
			{
				household.mPaidFees.put(fee.mKey, payment);
			}
		}
		return payment;
	}

	// ---- screening bureau stand-in ----

	/**
	 * The household's monthly income against the rent decides: Accepted at acceptIncomeToRent times the rent,
	 * Pending at pendingIncomeToRent, else Denied. A person with no SSN stays Pending at best (cannot be checked).
	 */
	void screen(Household household)
	{
		Element rules = first("screening");
		Element property = property(household.mMain.mPropertyCode);
		Element unit = find(property, "unit", household.mUnitCode);
		double rent = household.mQuotedRent > 0 ? household.mQuotedRent : unit == null ? 0 : num(unit, "marketRent");
		double income = 0;
		for (Person person : household.people())
		{
			income += toDouble(person.field("monthlyIncome")) + toDouble(person.field("additionalIncome"));
		}
		String decision = rent > 0 && income >= rent * num(rules, "acceptIncomeToRent") ? "Accepted"
				: rent > 0 && income >= rent * num(rules, "pendingIncomeToRent") ? "Pending" : "Denied";
		household.mApproved = true;
		for (Person person : household.people())
		{
			person.mScreened = true;
			person.mDecision = decision.equals("Accepted") && person.field("ssn").isEmpty() ? "Pending" : decision;
			household.mApproved &= person.mDecision.equals("Accepted");
		}
	}

	static double toDouble(String value)
	{
		try
		{
			return Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	// ---- placeholder images (solid colour) ----

	private static final Map<String, byte[]> sPngs = new HashMap<String, byte[]>();

	static synchronized byte[] png(int width, int height, String rgbHex) throws Exception
	{
		String key = width + "x" + height + ":" + rgbHex;
		if (!sPngs.containsKey(key))
		{
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), Integer.parseInt(rgbHex, 16));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			sPngs.put(key, out.toByteArray());
		}
		return sPngs.get(key);
	}
}
