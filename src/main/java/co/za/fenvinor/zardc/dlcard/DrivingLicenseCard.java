/*
 * Holds what was read from one driving licence card as plain public fields, grouped into five
 * nested parts. Each part is created along with the card, so a reader can fill any field without
 * first checking the part for null.
 */
package co.za.fenvinor.zardc.dlcard;

/**
 * An SA driving licence card as deserialize.Decode returns it. Card.DateValidUntil is dd/MM/yyyy.
 */
public class DrivingLicenseCard {
    public PersonPart Person = new PersonPart();
    public IdentityDocumentPart IdentityDocument = new IdentityDocumentPart();
    public CardPart Card = new CardPart();
    public DrivingLicensePart DrivingLicense = new DrivingLicensePart();
    public PhotoPart Photo = new PhotoPart();

    public static class PersonPart {
        public String Initials;
        public String Surname;
        public String Gender;
    }

    public static class IdentityDocumentPart {
        public String Number;
    }

    public static class CardPart {
        public String DateValidUntil;
    }

    public static class DrivingLicensePart {
        public String CertificateNumber;
    }

    public static class PhotoPart {
        /**
         * Starts as an empty array rather than null, so a card without a photo still gives a
         * zero-length image.
         */
        public byte[] ImageData = new byte[0];
        public int IsTopDown;
    }
}
