# Adds the current user to the Hyper-V Administrators group (S-1-5-32-578).
# Run in PowerShell as Administrator, then sign out and in again.
$user = [System.Security.Principal.WindowsIdentity]::GetCurrent().Name
Add-LocalGroupMember -SID 'S-1-5-32-578' -Member $user
Write-Host "$user is now a Hyper-V Administrator. Sign out and in again, then run Fentatra again."
